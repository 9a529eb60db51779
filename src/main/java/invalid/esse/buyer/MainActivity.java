/*
 * Reads a stored point balance, shows it on screen, and when the button is pressed with at least
 * 1000 points, posts that balance with an HMAC-SHA256 proof to a host and path taken from shared
 * preferences. buy builds the target from settings and starts a RequestTask. The task's background
 * step reads the points, signs them and posts a form. onPostExecute then hands the reply back to
 * the activity's snackbar. getPoints reads preferences afresh at each call, so buy and the task
 * each read the balance separately.
 */
package invalid.esse.buyer;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends AppCompatActivity {

    private Logger logger = Logger.getLogger(MainActivity.class.getSimpleName());

    /**
     * Runs the request off the UI thread; doInBackground returns the reply text, which
     * onPostExecute shows on the main thread.
     */
    public class RequestTask extends AsyncTask<String, Void, String> {

        /**
         * Activity the task reads points from and reports back to; set once in the constructor.
         */
        private MainActivity activity;

        public RequestTask(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Signs the point count with HMAC-SHA256 and returns the digest as unwrapped Base64, or an
         * empty string if the algorithm or key setup fails.
         */
        protected String computeProof(int points) {
            byte[] keyBytes = "HMAC_KEY_PLACEHOLDER".getBytes();
            Mac sha256_HMAC;
            try {
                sha256_HMAC = Mac.getInstance("HmacSHA256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            }
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            try {
                sha256_HMAC.init(secretKey);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return "";
            }

            // The int is widened to a long and written as 8 big-endian bytes, so 1000 (0x03E8)
            // becomes six zero bytes then 3 and -24, logged as [0, 0, 0, 0, 0, 0, 3, -24].
            byte[] message = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(points).array();
            logger.info(String.format("Preparing proof for %s", Arrays.toString(message)));

            byte[] digest = sha256_HMAC.doFinal(message);
            String proof_digest = Base64.encodeToString(digest, 0, digest.length, Base64.NO_WRAP);
            logger.info(String.format("Digest: %s", proof_digest));
            return proof_digest;
        }

        protected String sendRequest(String... params) {
            // Expects exactly host and path; any other count yields an empty string and nothing is
            // sent.
            if (params.length != 2) {
                return "";
            }

            logger.info("Preparing request");
            Map<String, String> postParameters = new HashMap<>();
            // The balance is read once for each field, so the value and its proof come from two
            // separate preference reads.
            postParameters.put("points", String.valueOf(activity.getPoints()));
            postParameters.put("pointsProof", computeProof(activity.getPoints()));

            String response;
            try {
                logger.info("Sending request");
                // Builds a plain http URL of the form host/path and posts the map as a form body;
                // body() returns the response text.
                response = HttpRequest.post(String.format("http://%s/%s",
                        params[0],
                        params[1]))
                        .form(postParameters)
                        .body();
            } catch (HttpRequest.HttpRequestException ex) {
                // A connection failure becomes the reply "No connection", which is then shown like
                // any server reply.
                ex.printStackTrace();
                return "No connection";
            }
            logger.info("Sent request");
            // String.valueOf turns a null body into the text "null".
            return String.valueOf(response);
        }

        protected void showResponse(String response) {
            logger.info(String.format("Got response: \n%s", response));
            activity.showMessage(response);
        }

        protected String doInBackground(String... params) {
            return sendRequest(params);
        }

        protected void onPostExecute(String response) {
            showResponse(response);
        }
    }

    /**
     * Reads the balance from private preferences, falling back to an integer resource when no
     * value is stored.
     */
    private int getPoints() {
        SharedPreferences settings = getSharedPreferences("invalid.esse.buyer.Settings", MODE_PRIVATE);
        int points_default = getResources().getInteger(R.integer.points_default_key);
        return settings.getInt(getString(R.string.points_key), points_default);
    }

    private void buy() {
        // Below 1000 points only a message is shown and no request is made.
        if (getPoints() < 1000) {
            showMessage("not enough moneyz$$$");
            return;
        }

        SharedPreferences settings = getSharedPreferences("invalid.esse.buyer.Settings", MODE_PRIVATE);

        String host_default = getResources().getString(R.string.host_default_key);
        String host = settings.getString(getString(R.string.host_key), host_default);

        String path_default = getResources().getString(R.string.path_default_key);
        String path = settings.getString(getString(R.string.path_key), path_default);

        // Host must come first and path second, since sendRequest uses them in that order.
        new RequestTask(this).execute(host, path);
    }

    public void showMessage(String message) {

        Snackbar.make(findViewById(android.R.id.content), message, 1000).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        EditText pointsDisplay = findViewById(R.id.pointsDisplay);
        pointsDisplay.setText(String.format(Locale.getDefault(), "%d", getPoints()));

        Button buyButton = findViewById(R.id.button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        // The settings item is consumed here with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
