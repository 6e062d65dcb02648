package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class Config {
    private static Config instance;
    private JSONObject config;

    static String INITIAL_URL;
    final public static int PLATFORM_ID = 14;

    private static boolean error;
    private static volatile boolean initializing;
    private static boolean dialog;
    private static String lastIncorrectKey;

    private HashMap<String, Integer> classToControllerPaths = new HashMap<String, Integer>();

    private TroposphereActivity mActivity;

    public static String getInitialUrl() {
        // In debug builds the start URL can come from the defines.json asset; any read or parse
        // failure falls through to the built-in URL.
        if (INITIAL_URL == null && Utils.isDebugEnabled()) {
            try {
                byte[] dataFromStream =
                        Utils.readDataFromStream(BaseApp.getInstance().getAssets().open("defines.json"));
                JSONObject defines = new JSONObject(dataFromStream);
                INITIAL_URL = defines.getString("url");
            } catch (Exception ignored) {
            }
        }
        if (INITIAL_URL == null) {
            INITIAL_URL = "https://config.example/app/6.6/config/main";
        }
        return INITIAL_URL;
    }

    protected Config() {}

    /**
     * Lazily creates the singleton and loads the config whenever it is missing, so any getter can
     * trigger loading; synchronized so that only one load runs at a time.
     */
    private static synchronized Config getInstance() {
        if (instance == null)
            instance = new Config();
        if (instance.config == null)
            instance.init(false);
        return instance;
    }

    /**
     * Clearing config forces the next access to reload; the error flag is cleared so a new error
     * dialog can appear.
     */
    public static void reset() {
        error = false;
        if (instance != null)
            instance.config = null;
    }

    public static Config newInstance(TroposphereActivity homeActivity) {
        if (instance == null)
            instance = new Config();
        // Reusing the existing instance keeps listeners bound to it while discarding the loaded
        // config.
        reset();
        instance.mActivity = homeActivity;
        return instance;
    }

    public static void init() {
        // Guards against re-entry, since getters called during loading would otherwise start a
        // nested load.
        if (initializing)
            return;
        getInstance();
    }

    private void init(boolean clearCache) {
        // Set before loading so that get and opt return null or defaults instead of recursing into
        // init.
        initializing = true;
        try {
            // Without an activity nothing is loaded and config stays null.
            if (mActivity != null) {
                Environment.env.remove("internet_available");

                if (clearCache)
                    WebCache.getInstance().delete(getInitialUrl());

                // A failed decode is turned into an exception so it reaches the error dialog path
                // below.
                if (!decodeData(WebCache.getInstance().get(getInitialUrl()).getData())) {
                    throw new IllegalStateException("Unable to decode config data");
                }
                // Cleared before firstJump so that code run by the jump can read config values.
                initializing = false;
                instance.mActivity.firstJump();
            } else {
                initializing = false;
            }
        } catch (Exception e) {
            // No key is shown for load failures; the dialog falls back to the generic message.
            lastIncorrectKey = null;
            showConfigError(e);
            TropoLogger.e("config", e, "");
        }
    }

    // Layout: "%PDF" magic, RSA signature at offset 27, 16-byte IV, then the AES-encrypted JSON.
    private boolean decodeData(byte[] data) {
        try {
            // Anything without the "%PDF" prefix is rejected before any key or cipher work.
            if (data[0] != '%' ||
                data[1] != 'P' ||
                data[2] != 'D' ||
                data[3] != 'F')
                return false;

            RSAPublicKey publicKey = getPublicKey();
            // Signature length equals the modulus size in bytes, e.g. 256 for a 2048-bit key,
            // which fixes where the IV begins.
            int keySize = publicKey.getModulus().bitLength() / 8;
            byte[] signature = new byte[keySize];
            System.arraycopy(data, 27, signature, 0, keySize);

            byte[] iv = new byte[16];
            System.arraycopy(data, 27 + keySize, iv, 0, 16);

            // Data shorter than 27 + keySize + 16 bytes gives a negative size and throws, which is
            // caught and reported as false.
            byte[] encData = new byte[data.length - 27 - keySize - 16];
            System.arraycopy(data, 27 + keySize + 16, encData, 0, encData.length);

            byte[] dataBytes = decrypt(encData, iv);

            // The signature is checked over the decrypted plaintext, so decryption always happens
            // first.
            if (isSignatureValid(publicKey, dataBytes, signature)) {
                String json = new String(dataBytes);
                config = new JSONObject(json);
                if (Utils.isLoggingEnabled()) {
                    TropoLogger.d("config", "%s", config);
                }
                // Rebuilt on each successful load so that getPath matches the current controllers
                // array.
                createControllersMap();
                return true;
            }
        } catch (Exception e) {
            TropoLogger.e("config", e, "Unable to decode config");
        }
        return false;
    }

    private static byte[] decrypt(byte[] encryptedData, byte[] iv) throws Exception {
        // The key depends on app short name and version, so config data must be encrypted for the
        // exact build reading it.
        String k = Utils.getShortName() + Utils.getProjectVersion() + "CONFIG_KEY_SALT_PLACEHOLDER";
        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey(k), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(encryptedData);
    }

    private static byte[] encryptKey(String k) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md != null) {
            md.update(k.getBytes());
            byte[] key = md.digest();
            // Keeps the first 32 of the 64 SHA-512 bytes, giving an AES-256 key.
            byte[] output = new byte[key.length / 2];
            System.arraycopy(key, 0, output, 0, output.length);
            return output;
        }
        // Returns null only when SHA-512 is unavailable; SecretKeySpec then throws in decrypt.
        return null;
    }

    /**
     * Returns the string result corresponding to the indicated path,
     * or an empty string if the corresponding string cannot be found
     * or is not a string type.
     */
    public static String getString(String key) {
        Object result = get(key);
        // A missing value also triggers the config error dialog through get.
        return (result != null && (result instanceof String))
                ? (String)result : "";
    }

    public static String getURL(String key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        // Non-null values of any type are passed on; only a missing key yields an empty string.
        return Utils.getAlternativeResourceUrl(value);
    }

    public static int getColor(String key) {
        return Utils.string2color(getString(key));
    }

    public static int optColor(String key) {
        return optColor(key, "#ffffff");
    }

    public static int optColor(String key, String defColor) {
        return Utils.string2color(opt(key, defColor));
    }

    /**
     * Returns the array result corresponding to the indicated path,
     * or null if the corresponding value cannot be found
     * or is not an array type.
     */
    public static JSONArray getArray(String key) {
        Object result = get(key);
        return (result != null && (result instanceof JSONArray))
                ? (JSONArray)result
                : null;
    }

    public static JSONObject getJSONObject(String key) {
        Object result = get(key);
        return (result != null && (result instanceof JSONObject))
                ? (JSONObject)result
                : null;

    }

    public static int getInt(String key) {
        Object result = get(key);
        // -1 is returned both for missing and non-integer values, so it cannot be told apart from
        // a stored -1.
        return (result != null && (result instanceof Integer))
                ? (Integer)result : -1;
    }

    public static boolean getBoolean(String key) {
        Object result = get(key);
        return (result != null && (result instanceof Boolean))
               ? (Boolean)result : false;
    }

    public static int optSize(String key) {
        return optSize(key,0);
    }

    public static int optSize(String key, int def) {
        Object o = opt(key);

        // Integers are treated as dp; strings are parsed by dpxString2px; anything else falls back
        // to the default in dp.
        if (o == null)
            return Utils.dp2px(def);
        else if (o instanceof Integer)
            return Utils.dp2px((Integer)o);
        else if (o instanceof String)
            return Utils.dpxString2px((String) o);
        return Utils.dp2px(def);
    }

    /**
     * Retrieves the object at the designated element key.
     *
     * @param key   The path to the element in the config map.
     * @param <T>   The expected type of the retrieved object
     *
     * @return null if the object cannot be found or reference a null object. Otherwise, the object
     * stored at the designed path. Note that the object is not tested for the expected type T.
     */
    public static <T> T get(String key) {
        // Returns null during loading rather than reporting the key as missing.
        if (initializing)
            return null;
        return (T)getInstance().getLocalObject(key);
    }

    private Object getLocalObject(String key) {
        if (config == null)
            return null;
        Object o = Utils.getFromMap(key, config);
        // Unlike opt, a missing key here is reported to the user as a configuration error.
        if (o == null) {
            lastIncorrectKey = prepareKey(key);
            showConfigError(new Exception("Unable to find element key in config: " + key));
        }
        return o;
    }

    private String prepareKey(String key) {
        // Splits a key like "controllers[2].title" into the controller prefix and the rest, so the
        // error can name the controller's class instead of its index.
        Pattern pattern = Pattern.compile("(controllers.*?)(\\..*?)");
        Matcher matcher = pattern.matcher(key);
        if (matcher.matches()) {
            String className = Config.opt(matcher.group(1) + ".class_name");
            if (className != null)
                key = className + matcher.group(2);
        }
        return key;
    }

    /**
     * Retrieves the object at the designated element key,
     * or returns null if the object cannot be found or is a null object.
     *
     * @param key   The path to the element in the config map. It uses "." as a tree level separator.
     *              Also, the value of an array can be retrieved using name[idx].
     * @param <T>   The expected type of the retrieved object
     *
     * @return null if the object cannot be found or reference a null object. Otherwise, the object
     * stored at the designed path. Note that the object is not tested for the expected type T.
     */
    public static <T> T opt(String key) {
        return opt(key, null);
    }

    /**
     * Retrieves the object at the designated element key,
     * or returns the specified default value if the object cannot be found or is a null object.
     *
     * @param key   The path to the element in the config map. It uses "." as a tree level separator.
     *              Also, the value of an array can be retrieved using name[idx].
     * @param defaultValue  Value to be returned when the requested object cannot be found.
     * @param <T>   The expected type of the retrieved object
     *
     * @return defaultValue if the object cannot be found or reference a null object. Otherwise, the object
     * stored at the designed path. Note that the object is not tested for the expected type T.
     */
    public static <T> T opt(String key, T defaultValue) {
        // Defaults are returned while loading, and opt never raises the error dialog.
        if (initializing)
            return defaultValue;
        return getInstance().optLocalObject(key, defaultValue);
    }

    private <T> T optLocalObject(String key, T defaultValue) {
        try {
            // Each dot-separated part descends one level; "name[3]" picks an array element, e.g.
            // "a.b[1].c".
            String[] parts = key.split("\\.");
            JSONObject json = config;
            if (json == null)
                return defaultValue;
            Object value = null;
            Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
            for (int i = 0; i < parts.length; ++i) {
                String part = parts[i];
                Matcher matcher = pattern.matcher(part);
                if (matcher.matches()) {
                    String arrayName = matcher.group(1);
                    int idx = Integer.parseInt(matcher.group(2));
                    if (i == parts.length - 1) {
                        // A trailing indexed part returns the element itself, which need not be an
                        // object.
                        value = json.getJSONArray(arrayName).get(idx);
                        break;
                    }
                    json = json.getJSONArray(arrayName).getJSONObject(idx);
                } else {
                    if (i == parts.length - 1) {
                        value = json.get(part);
                        break;
                    } else
                        json = json.getJSONObject(part);
                }
            }
            return value == null ? defaultValue : (T)value;
        } catch (Exception ignored) {

        }
        return defaultValue;
    }

    public static synchronized void showConfigError(Exception e) {
        // Every exception is sent before the checks, even when no dialog will be shown.
        FabricErrorProvider.sendException(e);
        try {
            // Only one dialog at a time and only once per error cycle; reset clears the error
            // flag.
            if (error || dialog)
                return;
            if (instance.mActivity == null || instance.mActivity.isFinishing())
                return;
            error = true;
            dialog = true;
            final String msg;
            if (Utils.isLoggingEnabled() && lastIncorrectKey != null)
                msg = "Application configuration error.<br>" + lastIncorrectKey;
            else
                msg = "Application configuration error.";
            // The dialog is built on the UI handler because this may run on a loader thread.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog alertDialog = new AlertDialog.Builder(instance.mActivity).create();
                    alertDialog.setMessage(Html.fromHtml(msg));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            Config.dialog = false;
                            instance.mActivity.finish();
                            // Clearing the instance makes the next access build a fresh Config
                            // with no activity attached.
                            instance = null;
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update Config and Restart", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            Config.dialog = false;
                            // Reloading runs off the UI thread since init reads the web cache and
                            // decrypts.
                            new Thread() {
                                @Override
                                public void run() {
                                    // Under the lock of getInstance, so a getter meanwhile waits
                                    // for this load instead of starting its own.
                                    synchronized (Config.class) {
                                        Config.reset();
                                        instance.init(true);
                                    }
                                }
                            }.start();
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
        } finally {
            // Always cleared so that a failed load never leaves getters stuck returning defaults.
            initializing = false;
        }
    }

    /**
     * Returns the configuration stored as a JSON map
     */
    public static JSONObject getAsMap() {
        return getInstance().config;
    }

    public static boolean isInitialized() {
        // Requires a finished load with config present, not only an existing instance.
        return instance != null && !initializing && instance.config != null;
    }

    private static boolean isSignatureValid(RSAPublicKey publicKey, byte[] data, byte[] sig) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sign = Signature.getInstance("SHA512withRSA");
        sign.initVerify(publicKey);
        sign.update(data);
        return sign.verify(sig);
    }

    private static RSAPublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        byte[] encodedPublicKey = openAsset("tropo.android.der");
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
    }

    private static byte[] openAsset(String asset) throws IOException {
        return Utils.readDataFromStream(BaseApp.getInstance().getAssets().open(asset));
    }

    private void createControllersMap() {
        classToControllerPaths.clear();
        JSONArray array = config.getJSONArray("controllers");
        int len = array == null ? 0 : array.length();
        for (int i = 0; i < len; ++i) {
            JSONObject el = array.optJSONObject(i);
            if (el != null) {
                String className = el.getString("class_name");
                classToControllerPaths.put(className, i);
            }
        }
    }

    public static String getPath(String className, String index) {
        Integer i = getInstance().classToControllerPaths.get(className);
        // An unknown class name gives a null index, which is passed to the format unchanged.
        return Utils.format("controllers[%d].%s", i, index);
    }

    /**
     * Installs a config directly, skipping decoding and the controllers map, so getPath will not
     * find classes.
     */
    public static void mock(JSONObject conf) {
        instance = new Config();
        instance.config = conf;
    }

    public static void close() {
        error = false;
        // Unlike reset, this drops the instance and its activity entirely.
        instance = null;
        initializing = false;
    }

    public static boolean isError() {
        return error;
    }
}
