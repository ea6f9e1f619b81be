/*
 * Static settings screen whose buttons each start an intent: web pages open in a browser, feedback
 * and problem reports open an email composer with a preset subject, and one button opens
 * GGOSLicensesActivity inside the app.
 */
package pt.pridaria.gelavista.frags.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pt.cytafen.core.ggutils.GGOSLicensesActivity;
import pt.pridaria.gelavista.R;

public class SettingsFragment extends Fragment
{
	@Override
	public View onCreateView( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		View v = inflater.inflate(R.layout.fragment_main_settings, container, false);
		v.findViewById(R.id.bt_about).setOnClickListener( o -> {
			// ACTION_VIEW with an http URI hands the page to a browser.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://app.example/")));
		} );
		v.findViewById(R.id.bt_feddback).setOnClickListener( o -> {
			// ACTION_SENDTO with a mailto URI limits the choice to email apps; the subject tells
			// feedback apart from problem reports.
			startActivity(new Intent(Intent.ACTION_SENDTO).putExtra(Intent.EXTRA_SUBJECT,"GelAvista APP (Android) - Feedback").setData(Uri.parse("mailto:contact@app.example")));
		} );
		v.findViewById(R.id.bt_fb).setOnClickListener( o -> {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/example-page/")));
		} );
		v.findViewById(R.id.bt_reoprt).setOnClickListener( o -> {
			startActivity(new Intent(Intent.ACTION_SENDTO).putExtra(Intent.EXTRA_SUBJECT,"GelAvista APP (Android) - Reportar um problema").setData(Uri.parse("mailto:contact@app.example")));
		} );
		v.findViewById(R.id.bt_terms).setOnClickListener( o -> {
			// The terms and policy buttons open the same page.
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/politica-de-privacidade/")));
		} );
		v.findViewById(R.id.bt_policy).setOnClickListener( o -> {
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/politica-de-privacidade/")));
		} );
		v.findViewById(R.id.bt_oslics).setOnClickListener( o -> {
			// The only button that starts an activity inside the app instead of an external one.
			startActivity(new Intent(getContext(), GGOSLicensesActivity.class));
		} );
		return v;
	}
}
