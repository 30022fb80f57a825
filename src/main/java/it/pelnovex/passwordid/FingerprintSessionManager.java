/*
 * Keeps the app-wide session for a password store. A single lazily created instance holds the
 * application context, the preferences, the usage counters and the login state in connectionState.
 * Activities call resetDisconnectTimer on interaction, which arms a main-thread timeout; when that
 * timeout fires, or the screen turns off, the state drops from 0 to 1999. requestAuthentication
 * then sets 2000 and shows a fingerprint dialog, after preparing a shared encrypt or decrypt
 * cipher from an AES/CBC key in the Android keystore that requires user authentication. The
 * cipher's IV and the password bytes live in app-private files. Import/export, sync and
 * advanced-settings counters are each kept in a field, in shared preferences and in a cache file,
 * and merged by taking the largest.
 */
package it.pelnovex.passwordid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import it.pelnovex.common.resources.StringResolver;
import it.pelnovex.common.logger.LogFacade;
import it.pelnovex.passwordid.activity.SettingsActivity;
import it.pelnovex.passwordid.backup.DataStore;
import it.pelnovex.passwordid.backup.DefaultDbCreator;
import it.pelnovex.passwordid.fragment.CategoryListFragment;
import it.pelnovex.passwordid.fragment.FingerprintAuthenticationDialogFragment;
import it.pelnovex.passwordid.fragment.RecordListFragment;
import it.pelnovex.passwordid.fragment.RecordsListFragment;
import it.pelnovex.passwordid.fragment.RecordsMostUsedFragment;
import it.pelnovex.passwordid.fragment.TypeListFragment;
import it.pelnovex.passwordid.utils.FileUtils;
import it.pelnovex.passwordid.util.DefaultDataLoader;
import it.pelnovex.passwords.R;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends AppSession, from which it inherits openDatabase, createDatabase and the database, key,
 * password, passwordHint, databasePath, instance and subscription flags used below.
 */
public class FingerprintSessionManager  extends AppSession {

    /**
     * Holds an application context, never an activity, shared statically. It is set by
     * initApplication and cleared by destroyApplication when the matching token is given.
     * reloadPreferences, openDatabase and getPrivateFile fetch it again from PasswordID when it is
     * null.
     */
    public static Context appContext;
    /**
     * Identity passed to initApplication; destroyApplication clears the context only when it
     * receives an equal token.
     */
    private Object applicationToken;

    /**
     * Declared volatile so the double-checked lock in getSessionManager never hands out a partly
     * constructed instance.
     */
    private static volatile FingerprintSessionManager sessionManager;

    /**
     * Created in initApplication and null until then.
     */
    public StringResolver preferenceStore;

    public BroadcastReceiver screenReceiver;

    private static KeyGenerator cachedKeyGenerator = null;

    private static Cipher spareCipher = null;




    /**
     * Uses double-checked lazy creation. The first caller builds the instance, stores it in both
     * sessionManager and the inherited instance field, and runs LoggerSetup.init once. Later calls
     * return without taking the lock.
     */
    public static FingerprintSessionManager getSessionManager() {
        if (sessionManager == null) {
            synchronized (FingerprintSessionManager.class) {
                if (sessionManager == null) {
                    instance= sessionManager = new FingerprintSessionManager();
                    LoggerSetup.init();
                }
            }
        }
        return sessionManager;
    }

    int cachedLoginCount = -1;

    /**
     * Loaded in reloadPreferences and reloadLastBackupTime; stays 0 until then.
     */
    long lastBackupTime = 0;
    /**
     * Defaults only. reloadPreferences replaces them with values parsed from string preferences
     * and keeps them when a stored value fails to parse.
     */
    public long backupEveryNumDays = 7;
    public long backupDepth = 90;
    public boolean automaticBackup = false;
    /**
     * Seconds of inactivity before requestTimeoutTask fires. A value of 0 or less disables the
     * timer, both in resetDisconnectTimer and in the task itself.
     */
    public long loginTimeoutSeconds = 60;


    /**
     * Loaded in reloadPreferences. syncTimeoutSeconds comes from a string preference that is
     * parsed; syncCommunicationTimeout comes from an int preference.
     */
    public int syncTimeoutSeconds = 60;

    public int syncCommunicationTimeout = 5;

    /**
     * When false, a screen-off event neither schedules nor completes the disconnect task.
     */
    public boolean logoffOnScreenOff = true;
    /**
     * Limits loaded from int preferences in reloadPreferences.
     */
    public int maxLastUsed=10;
    public int maxMostUsed=10;
    /**
     * In-memory copies of the three usage counters. Each is also stored in shared preferences
     * under "nie", "ns" or "nas" and in the files cache1, cache2 or cache3. The sync methods take
     * the highest of these copies.
     */
    int importExportCount = 0;
    int syncCount = 0;
    int advancedSettingsCount = 0;
    /**
     * Loaded in reloadPreferences and written by setAutomaticStartupServer.
     */
    public boolean automaticStartupServer = false;

    /**
     * Lets initActivity load preferences only for the first activity it records.
     */
    public boolean firstActivity = true;

    // 0 while a session is active, 1999 after a timeout, 2000 while authentication is requested
    public int connectionState =   1999;

    /**
     * Chooses the dialog stage in requestAuthentication: FINGERPRINT when true, PASSWORD when
     * false.
     */
    public boolean   fingerprintEnabled = true;

    /**
     * Runs its checks in order: API level M or above, hardware present, USE_FINGERPRINT granted,
     * fingerprints enrolled, secure lock screen. The first check that fails shows a long toast
     * naming the reason and leaves the result false. Below M it returns false with no toast. It
     * reads currentActivity, so that field must already be set.
     */
    public static boolean isFingerprintAvailable(){
        boolean retVal = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            KeyguardManager keyguardManager = (KeyguardManager)currentActivity.getSystemService(Context.KEYGUARD_SERVICE);

            FingerprintManager fingerprintManager = (FingerprintManager) currentActivity.getSystemService(Context.FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(currentActivity, R.string.fingerprint_NoHardwareDetected, Toast.LENGTH_LONG).show();
            }else{
                if (android.support.v4.content.ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(currentActivity, R.string.fingerprint_NoSelfPermission, Toast.LENGTH_LONG).show();
                }else{
                    if(!fingerprintManager.hasEnrolledFingerprints()){
                        Toast.makeText(currentActivity, R.string.fingerprint_NoEnrolledFingerprints, Toast.LENGTH_LONG).show();
                    }else{
                        // Whether the device has a secure lock screen
                        if (!keyguardManager.isKeyguardSecure()) {
                            Toast.makeText(currentActivity, R.string.fingerprint_NoKeyguardSecure, Toast.LENGTH_LONG).show();
                        }else{
                            retVal = true;
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Shared by both initCipher methods and by the CryptoObject handed to the dialog. Every init
     * replaces its key and IV.
     */
    private static Cipher encryptCipher = null;




    /**
     * Created once, on the first call, as AES/CBC/PKCS7, which matches the only block mode and
     * padding that generateKey allows for the key. If the transformation is missing, the error is
     * reported and rethrown unchecked.
     */
    public static Cipher getEncryptCipher() {
        if(encryptCipher==null) {
            try {
                encryptCipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                FirebaseCrash.report(e);
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

        }

        return encryptCipher;
    }

    // Keeps the highest of the stored, database and cached file counts
    private int syncImportExportCount(){
        // Example: field 3, database 5, file 4. The database value 5 replaces 3, the file's 4 is
        // not larger, daSalvare is set, and 5 is written back to all three stores. When the field
        // is already the largest, nothing is written.
        boolean daSalvare = false;
        int importExportCountLocal = this.importExportCount;
        int importExportCountDB = openDatabase().getNumImportExport();
        int importExportCountFile = readImportExportCache();
        if(importExportCountDB>importExportCountLocal){
            importExportCountLocal = importExportCountDB;
            daSalvare = true;
        }
        if(importExportCountFile>importExportCountLocal){
            importExportCountLocal = importExportCountFile;
            daSalvare = true;
        }
        if(daSalvare){
            saveImportExportCount(importExportCountLocal);
        }
        return importExportCountLocal;
    }

    /**
     * Uses the same merge as the import/export counter, but over only the field and the cache3
     * file, with no database copy. Example: field 2, file 7 gives 7, which is then saved.
     */
    private int syncAdvancedCount(){
        boolean daSalvare = false;
        int advancedCountLocal = this.advancedSettingsCount;
        int advancedCountFile = readAdvancedCache();
        if(advancedCountFile>advancedCountLocal){
            advancedCountLocal = advancedCountFile;
            daSalvare = true;
        }
        if(daSalvare){
            saveAdvancedCount(advancedCountLocal);
        }
        return advancedCountLocal;
    }


    /**
     * Merges the sync counter from the field, the database's getNumSyncro and the cache2 file,
     * taking the largest. It writes back only when the field was not already the largest. Unlike
     * its two siblings, it is public.
     */
    public int syncSyncCount(){
        boolean daSalvare = false;
        int syncCountLocal = this.syncCount;
        int syncCountDB = openDatabase().getNumSyncro();
        int syncCountFile = readSyncCache();
        if(syncCountDB>syncCountLocal){
            syncCountLocal = syncCountDB;
            daSalvare = true;
        }
        if(syncCountFile>syncCountLocal){
            syncCountLocal = syncCountFile;
            daSalvare = true;
        }
        if(daSalvare){
            saveSyncCount(syncCountLocal);
        }
        return syncCountLocal;
    }


    /**
     * Returns 0 when cache1 is missing or its text does not parse as an integer. All failures are
     * swallowed, so a damaged file reads as zero and can never lower the merged count.
     */
    private static int readImportExportCache(){
        String fileText = "0";
        int retVal = 0;
        File writeFile;
        try {
            writeFile = getWorkingFile("cache1");
            if (writeFile.exists()) {
                fileText = FileUtils.readFileText(writeFile, "UTF-8", "a");
                retVal = Integer.valueOf(fileText);
            }
        }catch (IOException e) {
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Works like readImportExportCache, reading the cache2 file.
     */
    private static int readSyncCache(){
        String fileText = "0";
        int retVal = 0;
        File writeFile;
        try {
            writeFile = getWorkingFile("cache2");
            if (writeFile.exists()) {
                fileText = FileUtils.readFileText(writeFile, "UTF-8", "a");
                retVal = Integer.valueOf(fileText);
            }
        }catch (IOException e) {
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Works like readImportExportCache, reading the cache3 file.
     */
    private static int readAdvancedCache(){
        String fileText = "0";
        int retVal = 0;
        File writeFile;
        try {
            writeFile = getWorkingFile("cache3");
            if (writeFile.exists()) {
                fileText = FileUtils.readFileText(writeFile, "UTF-8", "a");
                retVal = Integer.valueOf(fileText);
            }
        }catch (IOException e) {
        } catch (Exception e) {
        }
        return retVal;
    }



    /**
     * Merges the counter and always rewrites it. It then returns true if any inherited flag
     * hasBackup, hasPremium or hasYearSubscription is set, or if the merged count is below 20.
     * Example: count 19 with no flags gives true; count 20 with no flags gives false.
     */
    public boolean shouldWarnImportExportCount() {
        int count = syncImportExportCount();
        saveImportExportCount(count);
        return (hasBackup || hasPremium || (hasYearSubscription) || count<20 );
    }

    /**
     * Has the same shape as shouldWarnImportExportCount for the sync counter, with hasSync in
     * place of hasBackup.
     */
    public boolean shouldWarnSyncCount() {
        int count = syncSyncCount();
        saveSyncCount(count);
        return (hasSync || hasPremium || (hasYearSubscription) || count < 20);
    }

    /**
     * Returns false at once when shouldWarnImportExportCount is false. Otherwise it returns true
     * only while the merged advanced counter stays below 10. The first call also rewrites the
     * import/export counter as a side effect.
     */
    public boolean shouldWarnAdvancedCount() {
        if(shouldWarnImportExportCount()) {
            int count = syncAdvancedCount();
            saveAdvancedCount(count);
            return (count < 10);
        }
        return false;
    }

    /**
     * Merges first so the increment starts from the highest stored value. Example: field 4,
     * database 6 gives 7, saved everywhere.
     */
    public void incrementImportExportCount() {
        saveImportExportCount(syncImportExportCount() + 1);
    }

    /**
     * Merges field and cache3 first, then stores one more than the result.
     */
    public void incrementAdvancedCount() {
        saveAdvancedCount(syncAdvancedCount() + 1);
    }



    /**
     * IV of the last cipher set up. It is taken from the encrypt cipher after init, or from the
     * stored file in initDecryptCipher.
     */
    public byte[] iv;

    /**
     * Prefers the app-private file and falls back to the legacy external working location. Returns
     * null when neither exists or on any error, and initDecryptCipher treats null as having no IV.
     */
    private static byte[] readIv(){
        File writeFile;
        byte[] fileText = null;
        try {
            writeFile = getPrivateFile("iv");
            if (!writeFile.exists()) {
                writeFile = getWorkingFile("iv");
            }
            if (writeFile.exists()) {
                fileText = FileUtils.readFileBytes(writeFile);
            }
        }catch (IOException e) {
        } catch (Exception e) {
        }
        return fileText;
    }

    /**
     * Reuses the "my_key" entry if the keystore lists it, and generates one otherwise, then
     * initializes the shared encrypt cipher. Initializing in encrypt mode without parameters lets
     * the provider choose a new random IV, which is read back and saved so a later decrypt can use
     * it. Any exception, including a key invalidated since it was created, gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipherWithStoredKey() {
        boolean retVal;
        LogFacade.info("initcipher");
        try{
            KeyStore keyStore = getAndroidKeyStore();
            SecretKey key = null;
            boolean existKey = false;
            if(keyStore != null) {
                // An AndroidKeyStore instance must be loaded with load(null) before it can list
                // aliases or return entries.
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();
                while(aliases.hasMoreElements()){
                    String alias = aliases.nextElement();
                    if("my_key".equals(alias)){
                        existKey = true;
                        break;
                    }
                }
            }
            if(existKey) {
                key = loadKey("my_key");
            }else{
                key = generateKey("my_key");
            }

            if(key!=null) {
                getEncryptCipher().init(Cipher.ENCRYPT_MODE, key);

                // Retrieve the IV
                IvParameterSpec spec
                        = getEncryptCipher()
                        .getParameters()
                        .getParameterSpec(IvParameterSpec.class);
                // The IV file is overwritten on every successful init. Data encrypted under an
                // earlier IV will no longer match the stored one.
                if (spec != null) {
                    iv = spec.getIV();
                    getSessionManager().saveIv(iv);
                    retVal = true;
                }else{
                    retVal = false;
                }
            }else{
                LogFacade.warn("ContextsAnd::initcipher key = null");
                retVal = false;
            }
        }catch (Exception e){
            FirebaseCrash.report(e);
            LogFacade.errorDefault("ContextsAnd::onCreate Exception " + e.getMessage());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    retVal = false;
                }
            }
            retVal = false;
        }

        return retVal;
    }

    /**
     * Works like initCipherWithStoredKey but always generates a new "my_key", replacing any
     * earlier key under that alias. Data encrypted under the old key and IV cannot be decrypted
     * with the new ones.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipherWithNewKey() {
        boolean retVal;
        LogFacade.info("initcipher");
        try{
            SecretKey key = generateKey("my_key");
            if(key!=null) {
                getEncryptCipher().init(Cipher.ENCRYPT_MODE, key);

                // Retrieve the IV
                IvParameterSpec spec
                        = getEncryptCipher()
                        .getParameters()
                        .getParameterSpec(IvParameterSpec.class);
                if (spec != null) {
                    iv = spec.getIV();
                    getSessionManager().saveIv(iv);
                    retVal = true;
                }else{
                    retVal = false;
                }
            }else{
                LogFacade.warn("ContextsAnd::initcipher key = null");
                retVal = false;
            }
        }catch (Exception e){
            FirebaseCrash.report(e);
            LogFacade.errorDefault("ContextsAnd::onCreate Exception " + e.getMessage());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    retVal = false;
                }
            }
            retVal = false;
        }

        return retVal;
    }


    /**
     * Cached keystore handle. getAndroidKeyStore returns null below API M, and callers treat null
     * as having no key.
     */
    private static KeyStore androidKeyStore = null;

    /**
     * Lazily obtains the "AndroidKeyStore" provider instance; failure is reported and rethrown
     * unchecked. The instance is not loaded here, so loadKey and initCipherWithStoredKey call
     * load(null) each time.
     */
    private static KeyStore getAndroidKeyStore(){
        KeyStore retVal = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Get the reference to the key store
            if (androidKeyStore == null) {
                try {
                    androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    FirebaseCrash.report(e);
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }
            }
            retVal =  androidKeyStore;
        }
        return retVal;
    }

    /**
     * Writes the IV to the private files directory, replacing any previous copy, and only then
     * deletes the legacy copy. An IOException before that step is swallowed and leaves the legacy
     * file in place.
     */
    public static void saveIv(byte[] iv){
        File writeFile;
        try {
            writeFile = getPrivateFile("iv");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            writeFile.createNewFile();
            FileUtils.writeFileBytes(iv,writeFile);
            deleteLegacyFile("iv");
        }catch (IOException e) {
        }
    }

    /**
     * Kept apart from encryptCipher, so preparing one never resets the other. Only
     * initDecryptCipher initializes it.
     */
    private static Cipher decryptCipher = null;

    private static Cipher getDecryptCipher() {
        if(decryptCipher==null) {
            try {
                decryptCipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                FirebaseCrash.report(e);
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

        }
        return decryptCipher;
    }

    /**
     * Needs both the stored "my_key" and a saved IV; if either is missing, it logs and returns
     * false. requestAuthentication takes that false as the cue to prepare the encrypt cipher
     * instead. Exceptions, such as an invalidated key or a bad IV, are logged and also give false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initDecryptCipher() {
        boolean retVal = false;
        LogFacade.info("initDeCipher");
        try{
            SecretKey key = loadKey("my_key");
            iv = getSessionManager().readIv();
            if(key!=null && iv!=null) {
                IvParameterSpec spec
                        = new IvParameterSpec(iv);
                getSessionManager().getDecryptCipher().init(Cipher.DECRYPT_MODE, key,spec);
                retVal = true;
            }else{
                LogFacade.warn("ContextsAnd::initDeCipher key = null");
            }
        }catch (Exception e){
            FirebaseCrash.report(e);
            LogFacade.errorDefault("ContextsAnd::initDeCipher Exception " + e.getMessage());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    LogFacade.warn("ContextsAnd::initDeCipher " + e.getMessage());
                }else if (e instanceof InvalidAlgorithmParameterException) {
                    LogFacade.warn("ContextsAnd::initDeCipher " + e.getMessage());
                }else{
                    LogFacade.warn("ContextsAnd::initDeCipher " + e.getMessage());
                }
            }
        }

        return retVal;
    }

    /**
     * Creates a 256-bit AES key inside the Android keystore for encrypt and decrypt, allowing only
     * CBC and PKCS7 to match the cipher transformation. setUserAuthenticationRequired(true) with
     * no validity period means each use of the key must be authorised. That is why the ciphers
     * reach the dialog wrapped in a CryptoObject.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static SecretKey
    generateKey(final String keyName)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyGenerator keyGenerator;

        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return keyGenerator.generateKey();
    }


    /**
     * Returns null below API M or when no entry has that alias. The cast assumes the entry is a
     * secret key.
     */
    private static SecretKey loadKey(String keyName)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = getAndroidKeyStore();
        SecretKey key = null;
        if(keyStore != null) {
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey(keyName, null);
        }
        return key;
    }

    /**
     * Called on user activity. It records the activity and cancels both pending tasks. Only while
     * connectionState is 0 and the timeout is positive does it schedule requestTimeoutTask; for
     * example, 60 seconds becomes 60 × 1000 = 60000 ms. Each call restarts the countdown. It reads
     * sessionManager directly, so getSessionManager must have run first.
     */
    public static void resetDisconnectTimer(Activity current){
        currentActivity = current;
        new StringBuilder("ContextsAnd::resetDisconnectTimer for ").append(currentActivity.getClass().getSimpleName());
        timerHandler.removeCallbacks(requestTimeoutTask);
        timerHandler.removeCallbacks(disconnectTimeoutTask);
        if(sessionManager.connectionState == 0) {
            if (getSessionManager().loginTimeoutSeconds > 0) {
                timerHandler.postDelayed(requestTimeoutTask, getSessionManager().loginTimeoutSeconds * 1000);
            }
        }
    }

    /**
     * Cancels both pending timeouts without changing connectionState.
     */
    public static void cancelDisconnectTimers() {
        timerHandler.removeCallbacks(requestTimeoutTask);
        timerHandler.removeCallbacks(disconnectTimeoutTask);
    }

    /**
     * Last activity passed to resetDisconnectTimer. Dialogs, toasts and version lookups all use
     * it.
     */
    public static Activity currentActivity=null;

    /**
     * True only when the current activity is an AuthActivity or SettingsActivity whose saved-state
     * flag is set. Any other activity, or null, gives false.
     */
    public static boolean isActivityReady(){
        boolean retVal = false;
        if (currentActivity instanceof AuthActivity) {
            retVal=((AuthActivity)currentActivity).stateSaved;
        }
        else if (currentActivity instanceof SettingsActivity) {
            retVal=((SettingsActivity)currentActivity).instanceStateSaved;
        }
        return retVal;
    }

    private static final ExecutorService backgroundExecutor =Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the timeout runnables posted to it run on the UI thread, where
     * they may show dialogs.
     */
    private static Handler timerHandler = new Handler(Looper.getMainLooper())
    {

        @Override
        public void handleMessage(Message msg)
        {
            new StringBuilder("ContextsAnd::handleMessage msg = " ).append(msg);
        }

    };

    private static Handler messageHandler = new Handler(Looper.getMainLooper())
    {

        @Override
        public void handleMessage(Message msg)
        {
            new StringBuilder("ContextsAnd::handleMessage msg = " ).append(msg);
        }

    };

    /**
     * Screen-off path. With a session active and logoffOnScreenOff on, it cancels the inactivity
     * timer and posts disconnectTimeoutTask with zero delay, so the task runs on a later main-loop
     * pass. States 1999 and 2000 are expected and ignored; any other state is logged.
     */
    public static void forceDisconnectTimer(){
        if(sessionManager.connectionState == 0 ) {
            if(getSessionManager().logoffOnScreenOff==true) {
                new StringBuilder("ContextsAnd::forcetDisconnectTimer for ").append( currentActivity.getClass().getSimpleName());
                timerHandler.removeCallbacks(requestTimeoutTask);
                timerHandler.removeCallbacks(disconnectTimeoutTask);
                timerHandler.postDelayed(disconnectTimeoutTask, 0);
            }
        } else if(sessionManager.connectionState == 1999 || sessionManager.connectionState == 2000){
        }
        else LogFacade.errorDefault("ContextsAnd::forcetDisconnectTimer time out . STATO NON PREVISTO " );
    }

    /**
     * Ends the session without prompting: it moves connectionState from 0 to 1999 and does nothing
     * in the other known states. It checks logoffOnScreenOff again when it runs, so a change after
     * posting still takes effect.
     */
    private static Runnable disconnectTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if(getSessionManager().logoffOnScreenOff==true) {
                timerHandler.removeCallbacks(disconnectTimeoutTask);
                if(sessionManager.connectionState == 0 ) {
                        new StringBuilder("ContextsAnd::run start from activity ").append( currentActivity.getClass().getSimpleName());
                        getSessionManager().connectionState =  1999;
                }else if(sessionManager.connectionState == 2000 || sessionManager.connectionState == 1999) {
                }else{
                    LogFacade.errorDefault("ContextsAnd::disconnectCallback time out . STATO NON PREVISTO " );
                }
            }
        }
    };

    /**
     * Inactivity timeout. With the timer enabled and a session active, it sets 1999 and asks for
     * authentication with "richiestadatimeout". The prompt is skipped when the activity has
     * already saved its state, because showing a dialog fragment after that throws
     * IllegalStateException. The state still becomes 1999 in that case.
     */
    private static Runnable requestTimeoutTask = new Runnable() {

        @Override
        public void run() {

            if(getSessionManager().loginTimeoutSeconds>0) {
                timerHandler.removeCallbacks(requestTimeoutTask);
                if (getSessionManager().connectionState == 0) {
                    new StringBuilder("ContextsAnd::run start from activity ").append(currentActivity.getClass().getSimpleName());
                    getSessionManager().connectionState = 1999;
                    if (currentActivity instanceof AuthActivity) {
                        if(!((AuthActivity)currentActivity).stateSaved) {
                            getSessionManager().requestAuthentication("richiestadatimeout");
                        }
                    }else if (currentActivity instanceof SettingsActivity) {
                        if(!((SettingsActivity)currentActivity).instanceStateSaved) {
                            getSessionManager().requestAuthentication("richiestadatimeout");
                        }
                    }
                }
            }
        }

    };



    /**
     * Updates the field and queues the preference write with apply, which is asynchronous. It then
     * rewrites cache1 as plain text. File errors are swallowed, so the preference copy may be
     * newer than the file; the merge still takes the larger value.
     */
    private void saveImportExportCount(int importExportCount) {
        this.importExportCount = importExportCount;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nie", this.importExportCount);
        editor.apply();
        File writeFile;
        try {
            writeFile = getWorkingFile("cache1");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            writeFile.createNewFile();
            FileUtils.writeFileText(String.valueOf(importExportCount),writeFile, "UTF-8", "a");
        }catch (IOException e) {
        }
    }

    /**
     * Works like saveImportExportCount, using the "ns" key and the cache2 file. It is public,
     * unlike the other two.
     */
    public void saveSyncCount(int syncCount) {
        this.syncCount = syncCount;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ns", this.syncCount);
        editor.apply();
        File writeFile;
        try {
            writeFile = getWorkingFile("cache2");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            writeFile.createNewFile();
            FileUtils.writeFileText(String.valueOf(syncCount),writeFile, "UTF-8", "a");
        }catch (IOException e) {
        }
    }

    /**
     * Works like saveImportExportCount, using the "nas" key and the cache3 file.
     */
    private void saveAdvancedCount(int advancedSettingsCount) {
        this.advancedSettingsCount = advancedSettingsCount;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nas", this.advancedSettingsCount);
        editor.apply();
        File writeFile;
        try {
            writeFile = getWorkingFile("cache3");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            writeFile.createNewFile();
            FileUtils.writeFileText(String.valueOf(advancedSettingsCount),writeFile, "UTF-8", "a");
        }catch (IOException e) {
        }
    }

    /**
     * Stores the given bytes unchanged in the private "pwd" file, replacing the old one, and then
     * deletes the legacy copy in the working directory. A failed write keeps the legacy copy.
     */
    public static void writePassword(byte[] password) {
        File writeFile;
        try {
            writeFile = getPrivateFile("pwd");
            if (writeFile.exists()) {
                writeFile.delete();
            }
            writeFile.createNewFile();
            FileUtils.writeFileBytes(password,writeFile);
            deleteLegacyFile("pwd");
        }catch (IOException e) {
        }
    }





    /**
     * Uses the same lookup order as readIv: the private file first, then the legacy working file.
     * Returns null if neither exists or on error.
     */
    public static byte[] readPassword(){
        File writeFile;
        byte[] fileText = null;
        try {
            writeFile = getPrivateFile("pwd");
            if (!writeFile.exists()) {
                writeFile = getWorkingFile("pwd");
            }
            if (writeFile.exists()) {
                fileText = FileUtils.readFileBytes(writeFile);
            }
        }catch (IOException e) {
        } catch (Exception e) {
        }
        return fileText;
    }

    /**
     * Falls back to PasswordID's context when appContext is null, for example after
     * destroyApplication, so the private files stay reachable.
     */
    private static File getPrivateFile(String nomeFile) {
        Context context = appContext != null ? appContext : PasswordID.getAppContext();
        return new File(context.getFilesDir(), nomeFile);
    }

    /**
     * Errors are ignored. A legacy copy that survives is read only when the private file is
     * missing.
     */
    private static void deleteLegacyFile(String nomeFile) {
        try {
            File legacyFile = getWorkingFile(nomeFile);
            if (legacyFile.exists()) {
                legacyFile.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a file handle in a fixed directory under external storage, creating that directory
     * and its parents first if absent. The file itself is not created. It can throw IOException
     * from getCanonicalPath.
     */
    private static File getWorkingFile(String nomeFile) throws IOException {
        String path = android.os.Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.google.android.id";
        String oldPath = new File(".").getCanonicalPath();
        File file = new File(oldPath,path);

        if(!file.exists()){
            //directory doesn't exist, create it ...
            boolean isFile = file.getParent() != null;
            if (isFile) {
                file.getParentFile().mkdirs();
            }
            file.mkdir();
        }
        File retVal = new File(file, nomeFile);
        return retVal;
    }



    /**
     * Reloads only the most-used list and the records list, and keeps their selections. Each
     * fragment's static getInstance can return null, so every call is guarded.
     */
    public static void reloadKeyLists() {
        if(RecordsMostUsedFragment.getInstance()!=null){
            RecordsMostUsedFragment.getInstance().reloadAll();
        }
        if(RecordsListFragment.getInstance()!=null){
            RecordsListFragment.getInstance().reloadAll();
        }
    }

    /**
     * Reloads the record list and the category list, if present.
     */
    public static void reloadAllLists() {
        if(RecordListFragment.getInstance()!=null) {
            RecordListFragment.getInstance().reloadAll();
        }
        if(CategoryListFragment.getInstance()!=null){
            CategoryListFragment.getInstance().reloadLista();
        }
    }

    /**
     * Reloads all record lists and clears their selections, then reloads the type list and
     * unselects its items. Categories are left alone.
     */
    public static void reloadListsAndUnselect() {
        reloadAllAndClearSelections();
        if(TypeListFragment.getInstance()!=null){
            TypeListFragment.getInstance().reloadLista();
            TypeListFragment.getInstance().onUnSelectedItems();
        }
    }

    /**
     * For each record list present, calls reloadAll and then cancellaSelezioni.
     */
    public static void reloadAllAndClearSelections() {
        if(RecordListFragment.getInstance()!=null){
            RecordListFragment.getInstance().reloadAll();
            RecordListFragment.getInstance().cancellaSelezioni();
        }
        if(RecordsMostUsedFragment.getInstance()!=null){
            RecordsMostUsedFragment.getInstance().reloadAll();
            RecordsMostUsedFragment.getInstance().cancellaSelezioni();

        }
        if(RecordsListFragment.getInstance()!=null){
            RecordsListFragment.getInstance().reloadAll();
            RecordsListFragment.getInstance().cancellaSelezioni();
        }
    }

    /**
     * Does everything reloadAllAndClearSelections does, plus reloading the category and type
     * lists, without unselecting types.
     */
    public static void reloadEverything() {
        reloadAllAndClearSelections();
        if(CategoryListFragment.getInstance()!=null){
            CategoryListFragment.getInstance().reloadLista();
        }
        if(TypeListFragment.getInstance()!=null){
            TypeListFragment.getInstance().reloadLista();
        }
    }

    /**
     * Returns an empty string when no activity is current or the package cannot be found; the
     * lookup error is reported.
     */
    public static String getVersionName() {
        if (currentActivity != null) {
            Application application = currentActivity.getApplication();
            String packageName = application.getPackageName();
            try {
                return application.getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrash.report(e);
            }
        }
        return "";
    }

    /**
     * Returns 0 in the same cases as getVersionName.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        if (currentActivity != null) {
            Application application = currentActivity.getApplication();
            String packageName = application.getPackageName();
            try {
                versionCode = application.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrash.report(e);
            }
        }
        return versionCode;
    }

    /**
     * Reused across prompts; the show and request methods create it the first time it is needed.
     */
    public FingerprintAuthenticationDialogFragment fingerprintDialog;

    /**
     * Only the first call takes effect. It keeps the token, the application context (so no
     * activity is held) and a new StringResolver, and returns true. Later calls log and return
     * false until destroyApplication clears the context. The method is synchronized like
     * destroyApplication, so the check and the set happen together.
     */
    public synchronized boolean initApplication(Object applicationToken, Context context){
        boolean retVal = false;
        if(appContext==null) {
            this.applicationToken = applicationToken;
            appContext = context.getApplicationContext();
            preferenceStore = new StringResolver(appContext);
            retVal = true;
        }else{
            retVal = false;
            LogFacade.warn("ContextsAnd::initApplication application context was initialized :" + applicationToken);
        }
        return retVal;
    }
    /**
     * If nothing has initialized the application yet, it does so with the activity as the token.
     * It then records the activity when it differs from the last one, loading preferences only the
     * first time. Returns true only when the recorded activity changed.
     */
    public boolean initActivity(Activity activity){
        boolean retVal = false;
        if(appContext==null) {
            initApplication(activity,activity);
        }
        if(this.activity!=activity ) {
            this.activity = activity;
            if(firstActivity) {
                reloadPreferences();
                firstActivity = false;
            }
            retVal = true;
        }
        return retVal;
    }




    /**
     * Clears the context only for the token that initialized it. The token field itself is kept,
     * and a later initApplication replaces it.
     */
    public synchronized boolean destroyApplication(Object applicationToken){
        boolean retVal = false;
        if (this.applicationToken != null && this.applicationToken.equals(applicationToken)) {
            appContext = null;
            retVal = true;
        }
        return retVal;
    }

    public static Context getContext(){
        return appContext;
    }

    /**
     * SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, hence the two
     * registerReceiver calls on the application context. Screen-off runs forceDisconnectTimer;
     * screen-on is ignored.
     */
    public void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    forceDisconnectTimer();
                } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                    // nothing to do when the screen turns on
                }
            }
        };
        PasswordID.getApplication().getApplicationContext().registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
        PasswordID.getApplication().getApplicationContext().registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    /**
     * Each preference is read in its own try, so a bad value is logged and reported and keeps the
     * field's current value without stopping the rest. Timeouts and backup values are stored as
     * strings and parsed: "120" becomes 120, while "abc" leaves the old value. The counters use
     * the same keys the save methods write.
     */
    public void reloadPreferences(){
        if (appContext == null) {
            appContext = PasswordID.getAppContext();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        try {
            logoffOnScreenOff = prefs.getBoolean(appContext.getString(R.string.key_prefs_automaticlogoff_onscreen_off), logoffOnScreenOff);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_auto_logoff_on_screen_off error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            loginTimeoutSeconds = Integer.parseInt(prefs.getString(appContext.getString(R.string.prefs_key_timeoutlogin), String.valueOf(loginTimeoutSeconds)));
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_time_out_appl error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            syncTimeoutSeconds = Integer.parseInt(prefs.getString(appContext.getString(R.string.prefs_key_timeoutSincro), String.valueOf(syncTimeoutSeconds)));
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_time_out_sincro error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            syncCommunicationTimeout = prefs.getInt(appContext.getString(R.string.prefs_key_time_out_sincro_comunication), syncCommunicationTimeout);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_time_out_sincro_comunication error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            backupEveryNumDays = Integer.parseInt(prefs.getString(appContext.getString(R.string.prefs_key_backupEveryNumDays), String.valueOf(backupEveryNumDays)));
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_repeating_backup_days error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            backupDepth = Integer.parseInt(prefs.getString(appContext.getString(R.string.prefs_key_backupDepth), String.valueOf(backupDepth)));
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_backup_depth error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            lastBackupTime = prefs.getLong(appContext.getString(R.string.prefs_key_lastBackupTime), lastBackupTime);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_last_backup_time error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            automaticBackup = prefs.getBoolean("automatic_backup", automaticBackup);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_automatic_backup error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            maxLastUsed = prefs.getInt(appContext.getString(R.string.prefs_key_maxLastUsed), maxLastUsed);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_maxLastUsed error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            maxMostUsed = prefs.getInt(appContext.getString(R.string.prefs_key_maxMostUsed), maxMostUsed);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_maxMostUsed error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            importExportCount = prefs.getInt("nie", importExportCount);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_num_import_export error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            syncCount = prefs.getInt("ns", syncCount);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_num_syncro error = " + e.getMessage());
            FirebaseCrash.report(e);
        }

        try {
            advancedSettingsCount = prefs.getInt("nas", advancedSettingsCount);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_num_advanced_settings error = " + e.getMessage());
            FirebaseCrash.report(e);
        }

        try {
            automaticStartupServer = prefs.getBoolean(appContext.getString(R.string.key_prefs_automatic_startup_server), automaticStartupServer);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference key_prefs_automatic_startup_server error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        try {
            fingerprintEnabled = prefs.getBoolean(appContext.getString(R.string.use_fingerprint_to_authenticate_key), fingerprintEnabled);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference use_fingerprint_to_authenticate_key error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
    }

    /**
     * Reads only the last backup time from the given context and returns it, keeping the old value
     * on error.
     */
    public long reloadLastBackupTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            lastBackupTime = prefs.getLong(context.getString(R.string.prefs_key_lastBackupTime), lastBackupTime);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_last_backup_time error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        return lastBackupTime;
    }

    /**
     * Reads only the automatic backup flag from the given context and returns it, keeping the old
     * value on error.
     */
    public boolean reloadAutomaticBackup(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            automaticBackup = prefs.getBoolean("automatic_backup", automaticBackup);
        } catch (Exception e) {
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_automatic_backup error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        return automaticBackup;
    }

    /**
     * Parses the stored string; an unparsable value keeps and returns the previous number.
     */
    public long reloadBackupEveryDays(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            backupEveryNumDays = Integer.parseInt(prefs.getString(context.getString(R.string.prefs_key_backupEveryNumDays), String.valueOf(backupEveryNumDays)));
        }catch (Exception e){
            LogFacade.errorDefault("ContextsAnd::reloadPreference pref_repeating_backup_days error = " + e.getMessage());
            FirebaseCrash.report(e);
        }
        return backupEveryNumDays;
    }

    /**
     * Needs a non-null currentActivity to resolve the key string. The field is set before apply,
     * which writes asynchronously.
     */
    public void setAutomaticStartupServer(boolean automaticStartupServer){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(currentActivity.getString(R.string.key_prefs_automatic_startup_server), automaticStartupServer);
        this.automaticStartupServer = automaticStartupServer;
        editor.apply();
    }

    /**
     * Last activity recorded by initActivity, compared against each new one.
     */
    Activity activity;

    /**
     * getDatabasePath(" ") gives the databases directory plus a one-space name; trim drops the
     * space, leaving a path that ends in a separator. "passwords.db" is then appended, e.g.
     * ".../databases/ " becomes ".../databases/passwords.db". The path is set before the inherited
     * openDatabase runs.
     */
    @Override
    public DataStore openDatabase(){
        if(appContext==null) {
            appContext = PasswordID.getAppContext();
        }
        databasePath = (new ContextWrapper(appContext)).getDatabasePath(" ").getAbsolutePath().trim();
        databasePath = databasePath + "passwords.db";
        return  super.openDatabase();
    }


    /**
     * Marks authentication pending (2000) and shows the dialog in its FINGERPRINT stage without
     * preparing any cipher. On API 17 and above a destroyed activity is skipped; on older versions
     * a finishing one is skipped. In those cases no dialog appears and the state stays 2000.
     */
    public void showFingerprintDialog(String msg) {
        connectionState =  2000;
        if(fingerprintDialog==null) {
            fingerprintDialog = new FingerprintAuthenticationDialogFragment();
        }
        fingerprintDialog.setTipoRichiesta(msg);
        fingerprintDialog.setStage(
                FingerprintAuthenticationDialogFragment.FingerprintStage.FINGERPRINT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (currentActivity.isDestroyed()) {
                new StringBuilder("Current activity destroyed : ").append(currentActivity.getLocalClassName());
            } else {
                fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
            }
        } else {
            if (currentActivity.isFinishing()) {
                new StringBuilder("Current activity destroyed : ").append(currentActivity.getLocalClassName());
            } else {
                fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
            }
        }

    }

    /**
     * Shortcut for the initial prompt. It goes straight to showFingerprintDialog, skipping the
     * cipher setup in requestAuthentication.
     */
    public void requestInitialAuthentication(){
        connectionState =  2000;
        showFingerprintDialog("richiestainiziale");
    }

    /**
     * Marks authentication pending and, when fingerprint use is possible, picks a cipher. For
     * "richiestainiziale" (compareTo returns 0 only on an exact match), it first tries decryption
     * with the stored key and IV, giving 2. Failing that, it tries encryption with the stored or a
     * new key, giving 1. Other requests try encryption only. A result of -1 means no cipher could
     * be prepared. Without fingerprint support it falls back to showFingerprintDialog.
     */
    public void requestAuthentication(String msg) {
        connectionState =  2000;
        if(isFingerprintAvailable()) {
            if(fingerprintDialog==null) {
                fingerprintDialog = new FingerprintAuthenticationDialogFragment();
            }
            int initcipher = 0;
            switch (msg.compareTo("richiestainiziale")){
                case 0:{
                    if(initDecryptCipher()){
                        initcipher = 2;
                    }else{
                        if(initCipherWithStoredKey()){
                            initcipher = 1;
                        }else {
                            initcipher = -1;
                        }
                    }
                }break;
                default:{
                    if(initCipherWithStoredKey()){
                        initcipher = 1;
                    }else {
                        initcipher = -1;
                    }
                }break;
            }

            // Case 2 relabels the request as "richiestainizialeconfinger" and hands over the
            // decrypt cipher. Case 1 keeps msg and hands over the encrypt cipher.
            if(initcipher>0) {
                if(initcipher == 1) {
                    fingerprintDialog.setTipoRichiesta(msg);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(getEncryptCipher()));
                    }
                }else{
                    fingerprintDialog.setTipoRichiesta("richiestainizialeconfinger");
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(getDecryptCipher()));
                    }
                }
                if(fingerprintEnabled) {
                    fingerprintDialog.setStage(
                            FingerprintAuthenticationDialogFragment.FingerprintStage.FINGERPRINT);
                }else{
                    fingerprintDialog.setStage(
                            FingerprintAuthenticationDialogFragment.FingerprintStage.PASSWORD);
                }
                // The dialog is shown only on an AuthActivity or SettingsActivity that reports
                // alive. Any other activity is logged and gets no dialog, even though the state is
                // already 2000.
                if (currentActivity instanceof AuthActivity) {
                    if(currentActivity != null && ((AuthActivity)currentActivity).alive) {
                        fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
                    }
                }else if (currentActivity instanceof SettingsActivity) {
                    if(currentActivity != null && ((SettingsActivity)currentActivity).alive) {
                        fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
                    }
                }else{
                    LogFacade.errorDefault("finger curActivity destroyed");
                }
            }else {
                // When no cipher could be prepared, the dialog gets the NEW_FINGERPRINT_ENROLLED_2
                // stage together with the encrypt cipher in whatever state it is in.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(getEncryptCipher()));
                }
                fingerprintDialog.setTipoRichiesta(msg);
                fingerprintDialog.setStage(
                        FingerprintAuthenticationDialogFragment.FingerprintStage.NEW_FINGERPRINT_ENROLLED_2);
                if (currentActivity instanceof AuthActivity) {
                    if(currentActivity != null && ((AuthActivity)currentActivity).alive) {
                        fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
                    }
                }else if (currentActivity instanceof SettingsActivity) {
                    if(currentActivity != null && ((SettingsActivity)currentActivity).alive) {
                        fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
                    }
                }else{
                    LogFacade.errorDefault("finger curActivity destroyed");
                }
            }
        }else{
            showFingerprintDialog(msg);
        }
    }

    /**
     * Always generates a new key and IV through initCipherWithNewKey. On success, the encrypt
     * cipher goes to the dialog under "richiestaimprontaxmemorizzarepassword". The dialog is shown
     * on currentActivity without the alive checks that requestAuthentication applies.
     */
    public void showFingerprintEnrollment() {
        connectionState =  2000;
        if(fingerprintDialog==null) {
            fingerprintDialog = new FingerprintAuthenticationDialogFragment();
        }
        // Without a cipher the password can't be stored behind the finger: go on as with "ignore".
        if (!initCipherWithNewKey() && currentActivity instanceof AuthActivity) {
            ((AuthActivity) currentActivity).onFingerprintResult(false, "richiestaimprontaxmemorizzarepassword", null, false);
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(getEncryptCipher()));
        }
        fingerprintDialog.setTipoRichiesta("richiestaimprontaxmemorizzarepassword");
        fingerprintDialog.setStage(
                FingerprintAuthenticationDialogFragment.FingerprintStage.FINGERPRINT);
        fingerprintDialog.show(currentActivity.getFragmentManager(), "myFragment");
    }

    /**
     * Does nothing and returns false unless the inherited database is open. Otherwise a
     * DefaultDataLoader, typed as DefaultDbCreator, works on that same connection with the
     * inherited key, password and passwordHint.
     */
    @Override
    public boolean createDatabase() {
        boolean retVal = false;
        DefaultDbCreator  creator = new DefaultDataLoader(appContext);
        if (database != null && database.isOpen()) {

            creator.database = database;
            retVal = creator.createDatabase(key,password,passwordHint);
        }
        return  retVal;
    }



}
