/*
 * Runs the sign-in screen with email/password login and Facebook login. Both post to the same
 * login URL from an AsyncTask, and a true "return" field leads to the same steps: store the user
 * id in PREFS, start a token upload and move on to the permission screen. onCreate initialises the
 * Facebook SDK before inflating the layout that holds its LoginButton, then init and manageOnclick
 * attach the listeners. The email path arms a 30-second CountDownTimer that cancels a login task
 * still running when it expires. A layout listener hides the surrounding sections whenever the
 * root view's height differs from its first measured height.
 */
package com.norrera.vimebato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.norrera.vimebato.ToastCustom.ToastCustom;
import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.data.User;
import com.norrera.vimebato.internet.InternetCheck;
import com.norrera.vimebato.utility.ProvidePermissionMarshmallow;
import com.norrera.vimebato.utility.Utility;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private Button btnLogin;
    EditText edtUsername;
    EditText edtPassword;
    private LoginButton btnLoginFacebook;
    /**
     * Created in facebookSDKInitialize; onActivityResult hands results to it, and it passes them
     * on to the callback registered with LoginManager.
     */
    private CallbackManager callbackManager;
    // Count time for logging
    private CountDownTimer countDownTimer;
    /**
     * Set by each tick and cleared on finish or cancel, so a new click or a handled response knows
     * whether the running timer must be stopped.
     */
    private boolean isCountTimeRuning = false;
    /**
     * Set as soon as a non-empty email-login response arrives, before it is parsed, and cleared
     * only when parsing fails; the timer's onFinish cancels the task only while this is false.
     */
    private boolean isLoginOk = false;

    // AsyncTask Login
    private AsyncTaskLogin asyncTaskLogin = null;
    /**
     * Started from the Graph profile callback, not from a click handler.
     */
    private AsyncTaskLoginWithFB asyncTaskLoginWithFB = null;
    //Custom role Toast
    private ToastCustom toastCustom;

    // Save local
    private PREFS prefs;
    private LinearLayout lnTextTop, rlLoginBottom;
    private RelativeLayout layoutForgetRegister;
    private ScrollView scrvLogin;

    private User user;

    private TextView tvInfo1, tvInfo2, tvInformCover;
    private TextView tvForgetPassword, tvNewAcc;
    /**
     * Diagonal screen size in inches, computed in controllerDisplay.
     */
    private double screenInches;
    private InternetCheck internetCheck;
    /**
     * screenHeight is the root height from the first layout pass; currentScreenHeight is the
     * latest height, which focusOnView also uses as its scroll target.
     */
    private int screenHeight, currentScreenHeight;
    /**
     * Makes the layout listener record screenHeight only once; init sets it to true again before
     * attaching the listener.
     */
    private boolean isFirstRun = true;

    InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get Key hash
        try {
            // Fetches this package's signing certificates so that a hash of each can be written to
            // the debug log.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.norrera.vimebato",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1. A fresh digest for each signature keeps each hash separate,
                // and digest() returns the 20-byte hash that is then Base64-encoded.
                MessageDigest md                         = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

            // A missing package or algorithm only skips the logging, and startup goes on.
            e.printStackTrace();
        }

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Initialises the SDK and callbackManager before the layout containing the LoginButton is
        // inflated.
        facebookSDKInitialize();
        setContentView(R.layout.activity_login);
        this.internetCheck=new InternetCheck(this);
        init();
        Log.d("checkProgress, ", "1" + Boolean.toString(btnLogin.isEnabled()));
        manageOnclick();
        // Assigned after init and manageOnclick; their listeners read prefs only when a response
        // arrives, so it is set by then.
        prefs = PREFS.getInstance(this);
        // Each launch writes the literal string "null" as userId, so an id from an earlier session
        // is replaced until a login succeeds.
        prefs.putStringParams("userId", "null");
        controllerDisplay();

        // With ADJUST_PAN, the window pans instead of resizing when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Utility.hideSoftKeyboard(this);

    }

    /**
     * Sets the thin font on the two info labels, works out the diagonal size for logging and
     * switches the username field to an email keyboard.
     */
    public void controllerDisplay() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Loads the font from assets/fonts at run time; a missing file throws here.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        tvInfo1.setTypeface(tf);
        tvInfo2.setTypeface(tf);

        // Diagonal in pixels divided by dpi. For example, 1080x1920 at 480 dpi gives
        // sqrt(1166400+3686400) ≈ 2203 px, and 2203/480 ≈ 4.59 inches.
        screenInches = Math.sqrt(Math.pow(dm.widthPixels, 2) + Math.pow(dm.heightPixels, 2)) / dm.densityDpi;
        Log.d("Login Activity", "controllerDisplay:  screenInches = " + screenInches);

        // Only changes the keyboard. The text itself is checked by isValidInput when Login is
        // tapped.
        edtUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    /**
     * Init layout
     */
    private void init() {

        // Binds every view that later methods use, so init must run before controllerDisplay,
        // manageOnclick and the layout listener touch them.
        tvInfo1 = (TextView) findViewById(R.id.tv_info1);
        tvInfo2 = (TextView) findViewById(R.id.tv_info2);
        tvInformCover = (TextView) findViewById(R.id.tvInformCover);
        // The cover stays hidden until a Facebook login is under way.
        tvInformCover.setVisibility(View.GONE);
        edtUsername = (EditText) findViewById(R.id.edtLoginUsername);
        edtPassword = (EditText) findViewById(R.id.edtLoginPassword);
        tvForgetPassword = (TextView) findViewById(R.id.tvLoginForgetPassword);
        tvNewAcc = (TextView) findViewById(R.id.tvLoginNewAcc);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        lnTextTop = (LinearLayout) findViewById(R.id.lnTextTop);
        rlLoginBottom = (LinearLayout) findViewById(R.id.rlLoginBottom);
        scrvLogin = (ScrollView) findViewById(R.id.scrvLogin);
        layoutForgetRegister = (RelativeLayout) findViewById(R.id.layoutForgetRegister);

        btnLogin.setEnabled(true);
        toastCustom = new ToastCustom(this);
        btnLoginFacebook = (LoginButton) findViewById(R.id.btnLoginFacebook);
        // Kept as a field; no method here calls it yet.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Replaces the LoginButton's default caption with the app's own string.
        btnLoginFacebook.setText(R.string.continue_with_facebook);

        // Makes the next layout pass take the current root height as the baseline.
        isFirstRun = true;

        // Everything starts visible, and the layout listener may hide parts once layout runs.
        showUI();

        final View activityRootView = findViewById(R.id.rlMain);

        // Hide the extra UI while the soft keyboard shrinks the root view
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.d("====A", "activityRootView h " + activityRootView.getHeight());
                Log.d("====A", "activityRootView w " + activityRootView.getWidth());

                // Only the first pass sets the baseline, taken before the keyboard appears, e.g.
                // 1800 px.
                if (isFirstRun) {
                    screenHeight = activityRootView.getHeight();
                    isFirstRun = false;
                }

                currentScreenHeight = activityRootView.getHeight();
                // Runs on every global layout. With a 1800 px baseline, a height of 1100 px while
                // the keyboard is up hides the four sections and scrolls; a return to 1800 px
                // shows them again.
                if (currentScreenHeight != screenHeight) {
                    hideUI();
                    focusOnView();
                } else {
                    showUI();
                }
            }
        });
        // Asks Facebook only for the email read permission.
        btnLoginFacebook.setReadPermissions("email");
        // Runs on each LoginButton tap. With a connection it shows the cover and registers the
        // result callback again on every tap; without one it shows an error toast.
        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (internetCheck.checkInternet()) {
                    tvInformCover.setVisibility(View.VISIBLE);
                    // Registered on callbackManager, so it fires when onActivityResult passes the
                    // login result on.
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            System.out.println("FbLogin onSuccess");
                            // Requests the profile for the newly granted access token; only id and
                            // name are read from the reply.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(
                                                JSONObject object,
                                                GraphResponse response) {
                                            Log.v("FbLogin response", response.toString());
                                            if (object == null) { // the profile request failed
                                                toastCustom.displayToastCenter(R.string.text_login_with_fb_error);
                                                tvInformCover.setVisibility(View.GONE);
                                                return;
                                            }
                                            try {
                                                user = new User();
                                                // Puts "f" in front of the Facebook id before it is
                                                // sent as appid, e.g. id 123 becomes "f123".
                                                user.setIdApi("f" + object.getString("id"));
                                                user.setNameUser(object.getString("name"));
                                                System.out.println("FbLogin " + user.getIdApi() + ", " + user.getNameUser());
                                                String[] params = {user.getIdApi(), user.getNameUser()};
                                                // Keeps the cover up across the server request;
                                                // AsyncTaskLoginWithFB hides it on failure.
                                                tvInformCover.setVisibility(View.VISIBLE);
                                                asyncTaskLoginWithFB = new AsyncTaskLoginWithFB();
                                                asyncTaskLoginWithFB.execute(params);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Requests four fields, but onCompleted reads only id and name.
                            parameters.putString("fields", "id,name,email,gender");
                            request.setParameters(parameters);
                            // Returns at once; the callback above receives the result later.
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.v("FbLogin callBack", "cancel");
                            // Hides the cover so the screen can be used again after the user
                            // cancels.
                            tvInformCover.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            tvInformCover.setVisibility(View.GONE);
                            // Shows the same toast as a failed profile request.
                            toastCustom.displayToastCenter(R.string.text_login_with_fb_error);
                            Log.v("FbLogin callBack error", "" + exception);
                            Log.v("FbLogin callBack msm", "" + exception.getMessage());
                            Log.v("FbLogin callBack cause", "" + exception.getCause());
                        }
                    });
                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }
            }
        });
    }

    /**
     * Scrolls the form 200 ms later. The Handler binds to the calling thread's looper, here the
     * main thread, and ScrollView limits the target y (the root height) to its scroll range.
     */
    private void focusOnView() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrvLogin.smoothScrollTo(0, currentScreenHeight);
            }
        }, 200);
    }

    /**
     * Restores the four sections hideUI removes; used at start and whenever the root height
     * matches its baseline.
     */
    private void showUI() {
        lnTextTop.setVisibility(View.VISIBLE);
        btnLoginFacebook.setVisibility(View.VISIBLE);
        layoutForgetRegister.setVisibility(View.VISIBLE);
        rlLoginBottom.setVisibility(View.VISIBLE);
    }

    /**
     * GONE, unlike INVISIBLE, removes the sections from layout, so the input fields move up into
     * the space while the keyboard is up.
     */
    private void hideUI() {
        lnTextTop.setVisibility(View.GONE);
        btnLoginFacebook.setVisibility(View.GONE);
        layoutForgetRegister.setVisibility(View.GONE);
        rlLoginBottom.setVisibility(View.GONE);
    }

    /**
     * Facebook
     */
    protected void facebookSDKInitialize() {
        // Must run before any LoginManager or LoginButton use; it receives the application context
        // rather than the activity.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Reports an app-activation event to the SDK's analytics.
        AppEventsLogger.activateApp(this);
        // The same callbackManager serves the click callback and onActivityResult, so it is
        // created once per activity.
        callbackManager = CallbackManager.Factory.create();
    }

    // Forward the result to the Facebook callback manager
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * go to check permission marshmallow
     */
    public void gotoCheckPermissionMarshmallow() {
        // Shared by both login paths once the server confirms the login.
        Intent intent = new Intent(LoginActivity.this, ProvidePermissionMarshmallow.class);
        startActivity(intent);
        // finish removes the login screen from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }

    /**
     * Manage onclick
     */
    private void manageOnclick() {

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("checkProgress, ", "2" + Boolean.toString(btnLogin.isEnabled()));

                // Checks in order: connection, non-empty username, non-empty password, then email
                // format. Each failure shows its own toast and stops; isValidInput shows its toast
                // itself.
                if (internetCheck.checkInternet()) {

                    // Tests for empty text only. A whitespace-only username passes here and is
                    // rejected later by isValidInput's trim check.
                    if (edtUsername.getText() != null && !edtUsername.getText().toString().equalsIgnoreCase("")) {
                        if (edtPassword.getText() != null && !edtPassword.getText().toString().equalsIgnoreCase("")) {
                            if (isValidInput()) {
                                String strUsername = edtUsername.getText().toString();
                                String strPassword = edtPassword.getText().toString();
                                String[] params = {strUsername, strPassword};
                                // A new task is built on each click because an AsyncTask instance
                                // can execute only once.
                                asyncTaskLogin = new AsyncTaskLogin();
                                asyncTaskLogin.execute(params);
                                // Check count time for logging error
                                if (countDownTimer != null && isCountTimeRuning) {
                                    // Stops the previous attempt's timer; its onFinish reads the
                                    // asyncTaskLogin field, which now points at this new task, and
                                    // could cancel it.
                                    countDownTimer.cancel();
                                    isCountTimeRuning = false;
                                } else {
                                    Log.d("countDownTimer", "het30,null");
                                }
                                // Runs for 30 s with 1 s ticks. For example, a server that never
                                // answers leaves the task RUNNING, so at 30 s it is cancelled and
                                // an error toast is shown.
                                countDownTimer = new CountDownTimer(30000, 1000) {

                                    public void onTick(long millisUntilFinished) {
                                        // Counting log error
                                        isCountTimeRuning = true;

                                    }

                                    public void onFinish() {
                                        isCountTimeRuning = false;
                                        // Cancels only when no response has arrived and the task
                                        // is still RUNNING, not FINISHED or already cancelled.
                                        if (!isLoginOk && (asyncTaskLogin != null) && asyncTaskLogin.getStatus()
                                                == AsyncTask.Status.RUNNING) {
                                            // cancel(true) interrupts the worker thread, and the
                                            // task then completes through onCancelled instead of
                                            // onPostExecute.
                                            asyncTaskLogin.cancel(true);
                                            toastCustom.displayToastCenter(R.string.text_error_occurred);

                                        }

                                    }

                                };

                                countDownTimer.start();
                            }
                        } else
                            toastCustom.displayToastCenter(R.string.text_enter_enter_password);
                    } else
                        toastCustom.displayToastCenter(R.string.text_enter_enter_email);

                } else {
                    toastCustom.displayToastCenter(R.string.text_internet_error);
                }

            }
        });

        // Opens registration on top of this screen, which stays in the back stack.
        tvNewAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterEmailActivity.class);
                startActivity(intent);
            }
        });

        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the password-reset screen on top of this one.
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Reads the username again and returns true only if the whole string matches the email
     * pattern; blank and malformed input both show the same toast.
     */
    private boolean isValidInput() {

        String strEmail = edtUsername.getText().toString();

        String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(strEmail);
        // matches() needs the whole string to match, not just part of it.
        boolean boolEmail = matcher.matches();

        // Blank text is checked first and gets the same message as a format failure.
        if (strEmail.trim().equals("")) {
            toastCustom.displayToastCenter(R.string.text_email_is_invalid);
            return false;
        } else if (!boolEmail) {
            toastCustom.displayToastCenter(R.string.text_email_is_invalid);
            return false;
        } else {
            return true;
        }

    }


    /**
     * Require login server with email and password
     * param: String email, String password
     * return: Response from server (String)
     */

    private class AsyncTaskLogin extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled while the request runs so repeated taps cannot start overlapping logins;
            // onPostExecute enables it again.
            btnLogin.setEnabled(false);

        }

        protected String doInBackground(String... params) {
            // params[0] is the email and params[1] the password, in the order the click handler
            // builds them.
            return postDataLogin(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String strResponse) {
            // An empty string means the request failed or did not return HTTP 200, because
            // postDataLogin then returns "".
            if ((strResponse != null) && !(strResponse.equals(""))) {
                System.out.println("strResponse: " + strResponse);
                try {
                    // Set before parsing, so the timeout no longer counts the task as pending once
                    // any response is in.
                    isLoginOk = true;
                    // Cuts from the first { to the last } so text around the JSON is ignored, e.g.
                    // 'ok{"return":true,"message":"42"}' gives the object. With no braces this is
                    // substring(-1, 0), which throws and is caught below.
                    JSONObject jsonObject = new JSONObject(strResponse.substring
                            (strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    // The cast expects "return" to be a JSON boolean.
                    Boolean boolReturn = (Boolean) jsonObject.get("return");
                    System.out.println("return: " + boolReturn);

                    if (boolReturn) {

                        // get user_id and save to prefs
                        String userId = (String) jsonObject.get("message");
                        // On success the user id comes back in "message". loginWithFb=false
                        // records that the email path signed in.
                        prefs.putStringParams("userId", userId);
                        prefs.putBooleanParams("loginWithFb", false);
                        System.out.println("Login UserId: " + prefs.getStringParams("userId"));
                        // SentTokenAsyntask
                        SentTokenAsyntask sentTokenAsyntask = new SentTokenAsyntask();
                        // Uploads the stored token in the background; its result is only logged
                        // and does not hold up navigation.
                        sentTokenAsyntask.execute();

                        gotoCheckPermissionMarshmallow();

                    } else {
                        toastCustom.displayToastCenter(R.string.text_login_error);
                    }

                    // Stops the timeout once a response has been handled, so it cannot fire later.
                    if (countDownTimer != null && isCountTimeRuning) {
                        countDownTimer.cancel();
                        isCountTimeRuning = false;
                    }

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    // Clearing the flag lets a running timer treat the attempt as failed.
                    isLoginOk = false;
                    toastCustom.displayToastCenter(R.string.text_error_occurred);
                    e.printStackTrace();
                }

            } else {
                System.out.println("Server connection failed");
            }
            super.onPostExecute(strResponse);
            // Runs on every completion path: success, rejection, parse error and empty response.
            btnLogin.setEnabled(true);

        }


        /**
         * Posts email and password as a UTF-8 form and returns the body on HTTP 200. On any other
         * status, or when a protocol or I/O error is logged, it returns "".
         */
        public String postDataLogin(String email, String password) {
            String strResponse = "";
            String loginUrl = "http://server.example/app/login.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(loginUrl);
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    // Any status other than 200 leaves strResponse empty, which onPostExecute
                    // treats as a failed connection.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            return strResponse;
        }

    }

    /**
     * sent token to server
     */
    private class SentTokenAsyntask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // sentToken
            String response = null;
            try {
                // An IOException leaves response null, and onPostExecute treats that like a failed
                // connection.
                response = sendTokenToServer();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String strResponse) {
            super.onPostExecute(strResponse);
            if ((strResponse != null) && !(strResponse.equals(""))) {

                // Parses only when the whole body is one {...} object, e.g.
                // '{"return":true,"message":"ok"}'; any other body is skipped without a message.
                if (strResponse.indexOf("{") == 0 && strResponse.lastIndexOf("}") == (strResponse.length() - 1)) {

                    System.out.println("strResponse sentToken: " + strResponse);
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse.substring
                                (strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));

                        Boolean boolReturn = (Boolean) jsonObject.get("return");

                        // Both branches only log the message; the result changes no state.
                        if (boolReturn) {
                            Log.d("SentTokenAsyntask ===>", "message: " + jsonObject.get("message"));
                        } else {
                            Log.d("SentTokenAsyntask ===>", "message: " + jsonObject.get("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                System.out.println("Server connection failed");
            }
        }
    }

    /**
     * Require login server with idApi and nameuser
     * param: String idApi, String nameuser
     * return: Response from server (String)
     */

    private class AsyncTaskLoginWithFB extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The cover stays up until onPostExecute decides; on success the activity finishes
            // with it still showing.
            tvInformCover.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {
            // params hold the "f"-prefixed id and the display name from the Graph callback.
            return requestLoginWithFB(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String strResponse) {
            // Needs a { somewhere in the body. The "" returned on failure by requestLoginWithFB
            // goes to the error branch.
            if ((strResponse != null) && strResponse.contains("{")) {
                System.out.println("requestLoginWithFB strResponse: " + strResponse);

                try {
                    JSONObject jsonObject = new JSONObject(strResponse.substring
                            (strResponse.indexOf("{"), strResponse.lastIndexOf("}") + 1));
                    Boolean boolReturn = (Boolean) jsonObject.get("return");
                    System.out.println("requestLoginWithFB return: " + boolReturn);

                    if (boolReturn) {

                        // get user_id and save to prefs
                        String strid = String.valueOf(jsonObject.get("message"));
                        Log.d("requestLoginWithFB id", strid);
                        // String.valueOf accepts "message" whether the JSON holds a number or a
                        // string. loginWithFb=true marks the Facebook path.
                        prefs.putStringParams("userId", strid);
                        prefs.putBooleanParams("loginWithFb", true);
                        System.out.println("Login UserId: " + prefs.getStringParams("userId"));

                        // SentTokenAsyntask
                        SentTokenAsyntask sentTokenAsyntask = new SentTokenAsyntask();
                        sentTokenAsyntask.execute();

                        gotoCheckPermissionMarshmallow();
                    } else {
                        toastCustom.displayToastCenter(R.string.text_login_with_fb_error);
                        // Hides the cover only on rejection, so the user can try again.
                        tvInformCover.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    tvInformCover.setVisibility(View.GONE);
                }
            } else {
                System.out.println("Server connection failed");
                toastCustom.displayToastCenter(R.string.text_login_with_fb_error);
                tvInformCover.setVisibility(View.GONE);
            }
            super.onPostExecute(strResponse);
        }


        /**
         * Posts to the same URL as postDataLogin, but with appid and name_sn fields. Returns the
         * body on HTTP 200; otherwise, or after a logged error, it returns "".
         */
        private String requestLoginWithFB(String appid, String name_sn) {
            String strResponse = "";
            String loginWithFBURl = "http://server.example/app/login.php";
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(loginWithFBURl);
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("appid", appid));
                nameValuePairs.add(new BasicNameValuePair("name_sn", name_sn));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        strResponse = EntityUtils.toString(httpResponse.getEntity());
                    }
                }
            } catch (ClientProtocolException e) {
                Log.d("InputStream", "1" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d("InputStream", "2" + e.getLocalizedMessage());
            }
            return strResponse;
        }
    }

    /**
     * Send token to server and receive response from server in String format
     */
    private String sendTokenToServer() throws IOException {
        // Returns "" unless both stored values exist and the request completes.
        String strResponse = "";
        String url = "http://server.example/app/androidtoken.php";
        // userId is written by whichever login callback started this task, just before execute.
        String userId = prefs.getStringParams("userId");
        String idToken = prefs.getStringParams("idToken");
        Log.d("SentTokenAsyntask ", "prefs USER_ID: " + userId);
        Log.d("SentTokenAsyntask ", "prefs ID_TOKEN: " + idToken);
        OkHttpClient client;
        RequestBody formBody;
        // When either pref is null, nothing is sent and "" is returned.
        if (userId != null && idToken != null) {
            client = new OkHttpClient();
            // Sends a multipart form with user_id and dtoken parts.
            formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", userId)
                    .addFormDataPart("dtoken", idToken)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            Response response = null;
            try {
                // A blocking call, run from doInBackground. A non-2xx status does not throw, so
                // its body is still returned.
                response = client.newCall(request).execute();
                strResponse = response.body().string();
                return strResponse;
            } finally {
                // The finally block closes the response even when reading the body throws, which
                // frees the connection.
                if (response != null) {
                    response.close();
                }
            }

        }
        return strResponse;
    }

}
