/*
 * Paged list of the user's sighting history fetched from the server. Each request posts the page
 * number held in nexpage. The response's "data" array either replaces the list (page 1 or no
 * adapter yet) or is appended to it, and its "next" value becomes the following page, or null when
 * none is left. Loads start on creation, on pull-to-refresh (back to page 1) and when a downward
 * scroll reaches the end of the list; canLoadItens blocks a new scroll-triggered load until the
 * current one answers.
 */
package pt.pridaria.gelavista.acts.auth;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.gelavista.R;
import pt.pridaria.gelavista.adapters.AvistsHistAdapter;
import pt.pridaria.gelavista.server.GelAvistaAPI;

public class AvistHistoryActivity extends AppCompatActivity {

    private SwipeRefreshLayout srl_refresh;
    private ProgressBar pb_loading;
    private RecyclerView rv_histitens;
    private AvistsHistAdapter adapter;


    /**
     * Page to request next; null means the server reported no further page, which stops scroll
     * loading.
     */
    private Integer nexpage = 1;
    /**
     * Cleared when a scroll starts a request and set again in every response callback, success or
     * not, so scrolling keeps at most one load pending.
     */
    private boolean canLoadItens = true;

    /**
     * Scratch values written only by the scroll listener for its end-of-list check.
     */
    int rvVisItemCount, totalItemCount, rvPastVisItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avisthistory);

        ActionBar actBar = getSupportActionBar();
        if (actBar != null)
            actBar.setDisplayHomeAsUpEnabled(true);


        srl_refresh = findViewById(R.id.swl_refresh);
        srl_refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.primary),
                ContextCompat.getColor(this, R.color.primary_dark));
        srl_refresh.setOnRefreshListener(() -> {
            // Resetting to 1 makes the response replace the adapter instead of appending to it.
            nexpage = 1;
            loadMoreItens();
        });

        pb_loading = findViewById(R.id.pb_loading);

        rv_histitens = findViewById(R.id.rv_histitens);
        LinearLayoutManager mLayoutMan = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv_histitens.setLayoutManager(mLayoutMan);
        rv_histitens.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (nexpage != null) {
                    // Upward scrolls and calls with zero dy never trigger a load.
                    if (dy > 0) //check for scroll down
                    {
                        rvVisItemCount = mLayoutMan.getChildCount();
                        totalItemCount = mLayoutMan.getItemCount();
                        rvPastVisItems = mLayoutMan.findFirstVisibleItemPosition();

                        if (canLoadItens) {
                            // True when the last visible row is the last item. For example, 6 rows
                            // shown from position 14 with 20 items gives 6 + 14 = 20, so the next
                            // page is requested.
                            if ((rvVisItemCount + rvPastVisItems) >= totalItemCount) {
                                canLoadItens = false;
                                pb_loading.setVisibility(View.VISIBLE);
                                loadMoreItens();
                            }
                        }
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });


        loadMoreItens();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadMoreItens() {

        GelAvistaAPI gelapi = new GelAvistaAPI(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult result) {
                // The refresh spinner, footer progress and scroll gate are reset before the status
                // check, so after a failed request the next scroll retries the same page.
                srl_refresh.setRefreshing(false);
                pb_loading.setVisibility(View.GONE);
                canLoadItens = true;

                if (result.getStatus().equals(GGAsyncTaskResult.RESPONSE_STATUS.SUCCESS)) {
                    JSONObject responseData = (JSONObject) result.getData();
                    try {
                        if (nexpage == 1 || adapter == null) {
                            adapter = new AvistsHistAdapter(responseData.getJSONArray("data"));
                            rv_histitens.setAdapter(adapter);
                        } else {
                            adapter.addItens(responseData.getJSONArray("data"));
                        }

                        // nexpage advances only after parsing succeeds; a missing "data" or a bad
                        // "next" leaves it unchanged, and the error is logged.
                        nexpage = responseData.isNull("next") ? null : responseData.getInt("next");
                    } catch (JSONException e) {
                        GGLogger.log_exception(this.getClass(), e);
                    }


                }

            }

            @Override
            public void updateMessage(String message) {

            }
        }, this);
        // Built at call time, so it carries the page value at that moment, for example {"p":2}.
        String params = "{\"p\":" + nexpage + "}";
        gelapi.executeAsync(GelAvistaAPI.ACTION_POSTJSON, "/apiv2/ausr/ahist/", params, GelAvistaAPI.RETURN_JSONOBJECT);

    }
}
