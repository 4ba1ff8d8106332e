/*
 * Drives the server side of PIN setup and links it to PinActivity. startPinActivity gives the
 * caller a Completable backed by a CompletableSubject and launches the activity when that
 * Completable is subscribed. Lifecycle callbacks hand each PinActivity this flow, keep the
 * operation id across recreation, and settle the subject after the activity is destroyed. The
 * activity calls fetchPhoneNumber, initiatePin, verifyOtp and confirmPin in turn, each mapped to
 * its next step. The volatile flags pinConfirmed, awaitingResult and pendingError carry the
 * outcome to completeOperation.
 */
package com.evvemex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvemex.sdk.model.DeviceIdRequestModel;
import com.evvemex.sdk.model.OtpModel;
import com.evvemex.sdk.model.PinCheckResponseModel;
import com.evvemex.sdk.model.PinInitiateRequestModel;
import com.evvemex.sdk.model.PinInitiateResponseModel;
import com.evvemex.sdk.model.PinOperationRequestModel;
import com.evvemex.sdk.model.PinOtpModel;
import com.evvemex.sdk.model.ResponseErrorModel;
import com.google.gson.Gson;

import io.reactivex.subjects.CompletableSubject;

import api.Display;

import errors.ApiException;
import errors.BlockedException;
import errors.SdkError;
import errors.SdkException;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import io.reactivex.disposables.Disposable;


import util.ActivityLifecycleCallbacksAdapter;
import util.CryptoUtils;
import util.EncodingUtils;

interface PinFlow {
    void markPending();

    Single<Integer> verifyOtp(String cid, String eaid, String processor, String otp);

    void markCancelled();

    Single<Integer> initiatePin(String cid, String eaid, String processor);

    Single<Integer> confirmPin(String cid, String eaid, String processor, String otp, String pin);

    Completable startPinActivity(Activity activity, Display display, String cid, String eaid, String processor);

    Single<String> fetchPhoneNumber(String cid, String eaid, String processor);

    /**
     * Requests go through SdkBase.applySchedulers, which subscribes on ioScheduler, delivers on
     * mainScheduler and passes each Response to the error handler before taking its body.
     */
    class PinFlowImpl extends SdkBase implements PinFlow {
        private final DeviceIdProvider deviceIdProvider;
        private final Context context;
        private final Gson gson;
        private final Handler mainHandler;
        private final SecureRandom random;
        private final int publicKeyRes;
        /**
         * Holds either a BlockedException built from a blocked ApiException, or the cancellation
         * error from markCancelled.
         */
        volatile Throwable pendingError;
        /**
         * Set when confirmPin succeeds; completeOperation then completes the subject instead of
         * failing it.
         */
        volatile boolean pinConfirmed;
        /**
         * Set by markPending or markCancelled when the activity ends with a result to report;
         * dispatchPending needs it before it passes pendingError on.
         */
        volatile boolean awaitingResult;
        /**
         * Operation id from initiatePin, copied into each encrypted request.
         */
        volatile String operationId;
        /**
         * Subject behind the Completable returned by startPinActivity; each resetPending call
         * replaces it.
         */
        private volatile CompletableSubject pendingSubject;

        PinFlowImpl(Context context,
                    DipApiService apiService,
                    Scheduler ioScheduler,
                    Scheduler mainScheduler,
                    ResponseErrorHandler errorHandler,
                    SdkLogger logger,
                    DeviceIdProvider deviceIdProvider,
                    Gson gson,
                    int environment,
                    Handler mainHandler,
                    SecureRandom random) {
            super(apiService, ioScheduler, mainScheduler, errorHandler, logger);

            // context must be the Application, because it is cast to Application to register the
            // lifecycle callbacks below.
            this.context = context;
            this.deviceIdProvider = deviceIdProvider;
            this.gson = gson;
            this.mainHandler = mainHandler;
            this.random = random;

            // Picks the certificate whose public key wraps each request's AES key:
            // beta_certificate for environment 2, default_certificate for any other value.
            switch (environment) {
                case 2:
                    this.publicKeyRes = R.raw.beta_certificate;
                    break;
                default:
                    this.publicKeyRes = R.raw.default_certificate;
                    break;
            }

            ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                // These callbacks fire for every activity in the application, and each one acts
                // only on a PinActivity. Saving operationId with the activity's state lets it
                // survive recreation.
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    super.onActivitySaveInstanceState(activity, outState);

                    if (activity instanceof PinActivity) {
                        outState.putString("operationId", operationId);
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // The flow and logger are attached to every new PinActivity instance,
                    // including one recreated after a configuration change.
                    if (activity instanceof PinActivity) {
                        ((PinActivity) activity).attachService(PinFlowImpl.this, logger);

                        if (savedInstanceState != null) {
                            operationId = savedInstanceState.getString("operationId");
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);

                    if (activity instanceof PinActivity) {
                        // Settling waits until destruction, so the caller hears the outcome only
                        // after the PIN screen is gone.
                        dispatchPending();
                    }
                }
            });
        }

        static PinFlow create(Context context,
                              DipApiService apiService,
                              Scheduler ioScheduler,
                              Scheduler mainScheduler,
                              ResponseErrorHandler errorHandler,
                              SdkLogger logger,
                              DeviceIdProvider deviceIdProvider,
                              Gson gson,
                              int environment) {
            return new PinFlowImpl(context, apiService, ioScheduler, mainScheduler, errorHandler, logger,
                    deviceIdProvider, gson, environment,
                    new Handler(Looper.getMainLooper()),
                    new SecureRandom());
        }

        /**
         * Encryption runs on ioScheduler because it loads the certificate and encrypts the
         * payload; the result comes back on mainScheduler.
         */
        private Single<PinOperationRequestModel> encryptPayload(Object payload) {
            return Single.just(payload)
                    .map(this::buildOperationModel)
                    .subscribeOn(ioScheduler)
                    .observeOn(mainScheduler);
        }

        private SingleSource<ResponseErrorModel> confirmPinRequest(String cid,
                                               String eaid,
                                               String processor,
                                               PinOperationRequestModel request) throws Exception {
            return applySchedulers(apiService.executePin(request, cid, eaid, processor));
        }

        private void launchActivity(Activity activity, String cid, String eaid, String processor, Display display, Disposable disposable) throws Exception {
            Intent intent = new Intent(activity, PinActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("eaid", eaid);
            intent.putExtra("processor", processor);
            // The accent colour comes from display when it sets one, otherwise from the calling
            // activity's theme, through SdkBase.resolveAccentColor.
            intent.putExtra("accentColor", resolveAccentColor(display, activity));

            activity.startActivity(intent);
        }

        private void storeOperationId(PinInitiateResponseModel response) throws Exception {
            // This id goes into every later PinOperationRequestModel, so initiatePin must succeed
            // before verifyOtp or confirmPin.
            operationId = response.getOperationId();
        }

        private void markPinConfirmed(ResponseErrorModel response) throws Exception {
            pinConfirmed = true;
        }

        private void recordError(Throwable error) {
            // Only a blocked ApiException is kept. Other failures leave pendingError as it was, so
            // after a non-blocked error and markPending, dispatchPending posts nothing.
            if (!(error instanceof ApiException)) {
                return;
            }

            ApiException apiError = (ApiException) error;
            if (apiError.isBlocked()) {
                pendingError = new BlockedException(apiError.getUserMessage());
            }
        }

        private PinOperationRequestModel buildOperationModel(Object payload) throws Exception {
            try {
                // The certificate is loaded from resources again on every request.
                PublicKey key = CryptoUtils.loadCertificate(context.getResources(), publicKeyRes).getPublicKey();

                // A fresh random AES key and IV are drawn for every request. Only the AES key is
                // encrypted with the certificate's public key.
                byte[] aesKey = CryptoUtils.randomBytes(random, 128);

                byte[] iv = CryptoUtils.randomBytes(random, 128);

                // The payload is serialised to JSON by Gson and encoded as UTF-8, then encrypted
                // with the fresh AES key and IV.
                byte[] encrypted = CryptoUtils.encryptAes(aesKey, iv, gson.toJson(payload).getBytes(StandardCharsets.UTF_8));

                byte[] encodedPublicKey = CryptoUtils.encodeKey(key);

                byte[] encryptedKey = CryptoUtils.encrypt(key, aesKey);

                // Binary fields are encoded with EncodingUtils.encode for the request body.
                // operationId is whatever initiatePin stored or the restore step set, and null if
                // neither has happened.
                return new PinOperationRequestModel(
                        operationId,
                        deviceIdProvider.getDeviceId(),
                        EncodingUtils.encode(encrypted),
                        EncodingUtils.encode(encodedPublicKey),
                        EncodingUtils.encode(encryptedKey),
                        "SHA256",
                        EncodingUtils.encode(iv));
            } catch (NoSuchAlgorithmException
                    | InvalidKeyException
                    | InvalidAlgorithmParameterException
                    | NoSuchPaddingException
                    | BadPaddingException
                    | IllegalBlockSizeException e) {
                // The listed crypto failures become an SdkException carrying the generic message,
                // which the Single reports through onError; any other exception passes through
                // unchanged.
                throw new SdkException(context.getString(R.string.genericError), e);
            }
        }

        private SingleSource<ResponseErrorModel> verifyOtpRequest(String cid,
                                              String eaid,
                                              String processor,
                                              PinOperationRequestModel request) throws Exception {
            return applySchedulers(apiService.validatePin(request, cid, eaid, processor));
        }

        /**
         * These map successful responses to PinActivity step numbers: initiation goes to 4 (OTP
         * entry), OTP verification to 5 (PIN creation) and confirmation to 2 (completion).
         */
        private static Integer otpEntryStep(PinInitiateResponseModel response) throws Exception {
            return 4;
        }

        private static Integer completionStep(ResponseErrorModel response) throws Exception {
            return 2;
        }

        private static Integer pinCreationStep(ResponseErrorModel response) throws Exception {
            return 5;
        }

        private void dispatchPending() {
            // && binds tighter than ||, so this posts when a confirmation was recorded, or when a
            // result is awaited and an error is held. Example: cancelling at step 2 sets both
            // pinConfirmed and pendingError, and completeOperation still completes because it
            // checks pinConfirmed first.
            if (pinConfirmed || awaitingResult && pendingError != null) {
                // Posting moves completion to a later turn of the main looper, after the destroy
                // callback has returned.
                mainHandler.post(this::completeOperation);
            }
        }

        /**
         * Runs when startPinActivity is called, not when its Completable is subscribed, so every
         * call resets the flags and replaces the subject even if nobody subscribes.
         */
        private Completable resetPending() {
            // An earlier subject that fails the hasComplete() and hasThrowable() checks gets the cancellation error
            // from markCancelled before it is replaced.
            if (pendingSubject != null && !pendingSubject.hasComplete() && !pendingSubject.hasThrowable()) {
                markCancelled();
                pendingSubject.onError(pendingError);
            }

            pendingSubject = CompletableSubject.create();
            pinConfirmed = false;
            awaitingResult = false;
            pendingError = null;

            return pendingSubject;
        }

        private void completeOperation() {
            // With no observer, the subject and flags are left as they are; the next resetPending
            // then fails that subject with a cancellation error.
            if (pendingSubject != null && pendingSubject.hasObservers()) {
                // A recorded confirm response takes the onComplete() path; otherwise the held error is
                // passed to onError().
                if (pinConfirmed) {
                    pendingSubject.onComplete();
                } else {
                    pendingSubject.onError(pendingError);
                }

                awaitingResult = false;
                pinConfirmed = false;
                pendingError = null;
            }
        }

        @Override
        public void markPending() {
            // Called from steps 2 and 3 of the activity; it leaves pendingError unchanged, so step
            // 3 can report only a blocked error recorded earlier.
            awaitingResult = true;
        }

        @Override
        public Single<Integer> verifyOtp(String cid, String eaid, String processor, String otp) {
            // Encrypts the OTP, sends it and maps success to step 5; recordError runs before map,
            // so it sees failures from both encryption and the request.
            return encryptPayload(new OtpModel(otp))
                    .flatMap(request -> verifyOtpRequest(cid, eaid, processor, request))
                    .doOnError(this::recordError)
                    .map(PinFlowImpl::pinCreationStep);
        }

        @Override
        public void markCancelled() {
            // Replaces any held BlockedException with the cancellation error; setting
            // awaitingResult lets dispatchPending deliver it.
            pendingError = new SdkError(context.getString(R.string.cancelledMessage));
            awaitingResult = true;
        }

        @Override
        public Single<Integer> initiatePin(String cid, String eaid, String processor) {
            // The device id is sent unencrypted; doOnSuccess stores the operation id before map
            // turns the response into step 4.
            return applySchedulers(apiService.initiatePin(new PinInitiateRequestModel(deviceIdProvider.getDeviceId()), cid, eaid, processor))
                    .doOnError(this::recordError)
                    .doOnSuccess(this::storeOperationId)
                    .map(PinFlowImpl::otpEntryStep);
        }

        @Override
        public Single<Integer> confirmPin(String cid, String eaid, String processor, String otp, String pin) {
            // PinOtpModel takes the PIN first and the OTP second, the reverse of this method's
            // parameter order.
            return encryptPayload(new PinOtpModel(pin, otp))
                    .flatMap(request -> confirmPinRequest(cid, eaid, processor, request))
                    .doOnError(this::recordError)
                    .doOnSuccess(this::markPinConfirmed)
                    .map(PinFlowImpl::completionStep);
        }

        @Override
        public Completable startPinActivity(Activity activity, Display display, String cid, String eaid, String processor) {
            // The subject settles only once completeOperation finds it observed, so the caller
            // must subscribe. Subscribing starts PinActivity with the ids and the resolved accent
            // colour.
            return resetPending()
                    .doOnSubscribe(disposable -> launchActivity(activity, cid, eaid, processor, display, disposable));
        }

        @Override
        public Single<String> fetchPhoneNumber(String cid, String eaid, String processor) {
            // In RxJava 2, a null phone number returned by the mapper fails the Single with a
            // NullPointerException, which the activity shows as its error step.
            return applySchedulers(apiService.checkPin(new DeviceIdRequestModel(deviceIdProvider.getDeviceId()), cid, eaid, processor))
                    .doOnError(this::recordError)
                    .map(PinCheckResponseModel::getPhoneNumber);
        }
    }
}
