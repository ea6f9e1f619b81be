/*
 * Runs a six-step wizard in which the step index picks the fragment: four input steps, a summary
 * that sends the report, and a success screen. data keeps each step's JSON under that step's
 * fragment id, and photos is shared with every step through init. next stores the current step
 * with its mandatory fields checked before moving on, while back stores it unchecked. From the
 * summary, send posts data.toString() and the remaining photos through GelAvistaAPI and moves on
 * only after a SUCCESS result.
 */
package pt.pridaria.gelavista.acts.avists;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.frags.addavist.AddAvistF1PhotosFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF2BasicInfoFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF3SpeciesFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF4NAvistObsFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF5ResumeFragment;
import pt.pridaria.gelavista.frags.addavist.AddAvistF6SuccessFragment;
import pt.pridaria.gelavista.frags.addavist.GenericAddAvistFragment;
import pt.pridaria.gelavista.server.GelAvistaAPI;
import pt.pridaria.gelavista.utils.UIUtils;

/**
 * Hosts the add-sighting steps one at a time, keeps each step's data under its id and sends the
 * report from the summary step.
 */
public class AddAvistActivity extends AppCompatActivity {
    /**
     * Indexes start at 0: steps 0 to 3 take input, 4 is the summary and 5 is success. newStep maps
     * any index from 5 up to the success fragment.
     */
    private static final int STEP_RESUME = 4;
    private static final int STEP_SUCCESS = 5;

    /**
     * The summary step gets this whole object, so the report sent is this object after the last
     * put.
     */
    private final JSONObject data = new JSONObject();
    /**
     * The same list instance goes to every step through init, so changes made by one step are seen
     * by later ones.
     */
    private final ArrayList<Bitmap> photos = new ArrayList<>();
    private int step = 0;
    private GenericAddAvistFragment curFrag;
    private Button bt_back;
    private Button bt_next;
    private ProgressBar pb_sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addavist);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        bt_back = findViewById(R.id.bt_back);
        bt_next = findViewById(R.id.bt_next);
        pb_sending = findViewById(R.id.pb_sending);
        bt_back.setOnClickListener(v -> onBackPressed());
        bt_next.setOnClickListener(v -> next());
        // The first call shows step 0, which gets an empty object because nothing is stored yet.
        showStep();
    }

    private GenericAddAvistFragment newStep() {
        switch (step) {
            case 0: return new AddAvistF1PhotosFragment();
            case 1: return new AddAvistF2BasicInfoFragment();
            case 2: return new AddAvistF3SpeciesFragment();
            case 3: return new AddAvistF4NAvistObsFragment();
            case STEP_RESUME: return new AddAvistF5ResumeFragment();
            default: return new AddAvistF6SuccessFragment();
        }
    }

    /**
     * Builds the current step, hands it its saved data (the summary gets all of it) and shows it.
     */
    private void showStep() {
        curFrag = newStep();
        String id = curFrag.getFragID();
        // A step with a null id, or with nothing stored yet, gets a fresh empty object.
        JSONObject saved = id != null && data.has(id) ? data.optJSONObject(id) : new JSONObject();
        // The summary receives the whole tree keyed by step ids; every other step gets only its
        // own slice.
        curFrag.init(step == STEP_RESUME ? data : saved, photos);
        // commitNow runs the transaction at once instead of posting it, so curFrag is attached by
        // the time the buttons can reach it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_steps, curFrag).commitNow();

        bt_back.setVisibility(step == STEP_SUCCESS ? View.GONE : View.VISIBLE);
        // Shows send on the summary, finish on the success screen and next everywhere else.
        bt_next.setText(step == STEP_RESUME ? R.string.addavist_send
                : step == STEP_SUCCESS ? R.string.addavist_finish : R.string.addavist_next);
    }

    private void next() {
        if (step == STEP_SUCCESS) {
            finish();
            return;
        }
        try {
            String id = curFrag.getFragID();
            if (id != null) {
                // With true, missing mandatory fields throw before the put, so nothing is stored
                // and the step stays.
                data.put(id, curFrag.getFragData(true));
            }
            if (step == STEP_RESUME) {
                // The consent value is copied to the top level of data, beside the steps' objects.
                // If it is missing, get throws JSONException, which logs the error and stops
                // before sending.
                JSONObject resume = ((AddAvistF5ResumeFragment) curFrag).getFragData(false);
                data.put(AddAvistF5ResumeFragment.DATA_KEY_ATTACHCONSENT,
                        resume.get(AddAvistF5ResumeFragment.DATA_KEY_ATTACHCONSENT));
            }
        } catch (GenericAddAvistFragment.MandotoryFieldIsEmptyException e) {
            // The step has already shown its own message.
            return;
        } catch (JSONException e) {
            GGLogger.log_exception(getClass(), e);
            return;
        }
        if (step == STEP_RESUME) {
            send();
        } else {
            // The index advances only after the step's data was stored without an exception.
            step++;
            showStep();
        }
    }

    /**
     * Sends the data with the photos left (deleted ones are null); success shows the last step.
     */
    private void send() {
        // Copies only non-null bitmaps into a new list, leaving photos unchanged for the steps.
        ArrayList<Bitmap> files = new ArrayList<>();
        for (Bitmap b : photos) {
            if (b != null) {
                files.add(b);
            }
        }
        // Disabling bt_next is also what makes onBackPressed ignore back until the result arrives.
        setSending(true);
        GelAvistaAPI api = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void updateMessage(String message) {}
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                // Buttons are enabled again on every outcome, so a failed send can be retried with
                // the same data.
                setSending(false);
                if (result.getStatus() == GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS) {
                    step++;
                    showStep();
                } else {
                    // Any status other than SUCCESS, including no connection, shows the same
                    // network error and stays on the summary.
                    UIUtils.showError(AddAvistActivity.this, bt_next, R.string.generic_network_error);
                }
            }
        }, getApplicationContext());
        // Set before executeAsync so the photos belong to this request.
        api.setFiles2Upload(files);
        api.executeAsync(GelAvistaAPI.ACTION_REPORT_AVIST, data.toString());
    }

    private void setSending(boolean sending) {
        pb_sending.setVisibility(sending ? View.VISIBLE : View.GONE);
        bt_back.setEnabled(!sending);
        bt_next.setEnabled(!sending);
    }

    @Override
    public void onBackPressed() {
        // Ignored while the report is being sent.
        if (!bt_next.isEnabled()) {
            return;
        }
        // From the first step, or after a successful send, back leaves the wizard.
        if (step == 0 || step == STEP_SUCCESS) {
            super.onBackPressed();
            return;
        }
        // Keeps what was typed, even if incomplete, for when the step is shown again.
        try {
            String id = curFrag.getFragID();
            if (id != null) {
                data.put(id, curFrag.getFragData(false));
            }
        } catch (GenericAddAvistFragment.MandotoryFieldIsEmptyException | JSONException e) {
            // Errors are only logged, and the step is still left, so its input is then not kept.
            GGLogger.log_exception(getClass(), e);
        }
        // The previous step is rebuilt from what data holds for its id.
        step--;
        showStep();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through onBackPressed, so the up arrow follows the same rules as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
