package com.zenvavo.laurene;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.zenvavo.inapppurchasemanager.InAppPurchaseHelper;
import com.zenvavo.laurene.calccore.CCContext;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The application: keeps the stack of calculator contexts (one per calculator screen, the bottom
 * one being the main context) and the state of the receipt validation.
 */
public class LaureneApplication extends Application {

    private final List<CCContext> _contexts = new ArrayList<>();
    private final MutableLiveData<Boolean> _isReceiptValidationComplete = new MutableLiveData<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }

        initializeFirebase();

        InAppPurchaseHelper.validateReceipts(this, () -> _isReceiptValidationComplete.postValue(true));
    }

    /**
     * Starts Firebase (for Crashlytics) from the options in the resources.
     */
    private void initializeFirebase() {
        // Firebase keeps its apps for the whole process.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            return;
        }

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .setProjectId(getString(R.string.project_id))
                .build();
        FirebaseApp.initializeApp(this, options);
    }

    /**
     * Pushes a new calculator context.
     *
     * @return The new top context.
     */
    public CCContext pushContext() {
        CCContext context = new CCContext(this, _contexts.isEmpty());
        _contexts.add(context);
        return context;
    }

    public void popCCContext() {
        if (!_contexts.isEmpty()) {
            _contexts.remove(_contexts.size() - 1);
        }
    }

    /**
     * Gets the top calculator context, the one of the screen in front.
     */
    public CCContext getCCContext() {
        return _contexts.isEmpty() ? pushContext() : _contexts.get(_contexts.size() - 1);
    }

    /**
     * Gets the main calculator context, the bottom one.
     */
    public CCContext getMainCCContext() {
        return _contexts.isEmpty() ? pushContext() : _contexts.get(0);
    }

    public LiveData<Boolean> getIsReceiptValidationComplete() {
        return _isReceiptValidationComplete;
    }
}
