/*
 * Drives sign-in and account validation against the OpenID API and reports each outcome to
 * observers through StateObservable. authenticate, refreshToken and fetchIndividual send
 * asynchronous requests, and their callbacks store token JSON under "TOKEN_DATA". When a callback
 * receives an individual, validateIndividual stores the MSISDN, ACR and customer role and checks
 * the subscription. It then either returns a setup screen or runs SubscriberTask, whose success
 * leads to the home screen. Each notification is preceded by setChanged, because StateObservable
 * delivers nothing unless a change is marked.
 */
package com.ixvoza.sn.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.exceptions.IndividualNoSubscriptionException;
import com.ixvoza.sn.vpn.exceptions.IndividualValueException;
import com.ixvoza.sn.vpn.exceptions.UnsuccessfulHttpException;
import com.ixvoza.sn.vpn.home.HomeFragment;
import com.ixvoza.sn.vpn.openid.RetryingCallback;
import com.ixvoza.sn.vpn.openid.OpenIdApi;
import com.ixvoza.sn.vpn.openid.entity.AuthenticateRequest;
import com.ixvoza.sn.vpn.openid.entity.AuthenticateResponse;
import com.ixvoza.sn.vpn.openid.entity.CustomerRole;
import com.ixvoza.sn.vpn.openid.entity.Individual;
import com.ixvoza.sn.vpn.openid.entity.IndividualResponse;
import com.ixvoza.sn.vpn.openid.entity.ProvisioningStatus;
import com.ixvoza.sn.vpn.openid.entity.RefreshToken;
import com.ixvoza.sn.vpn.openid.entity.ServicesItem;
import com.ixvoza.sn.vpn.openid.entity.TokenData;
import com.ixvoza.sn.vpn.provisioning.ErrorResult;
import com.ixvoza.sn.vpn.provisioning.FacadeUser;
import com.ixvoza.sn.vpn.provisioning.FacadeUserTask;
import com.ixvoza.sn.vpn.fragments.SetupVpnFragment;
import com.ixvoza.sn.vpn.fragments.SubscriptionWebFragment;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the authentication controller:
 * <ul>
 * <li>authenticates user</li>
 * <li>refreshes token if needed</li>
 * <li>fetches individual</li>
 * </ul>
 * The {@link FacadeUserTask} is also executed from this class.
 */
public class AuthController extends StateObservable {

    private static final String TAG = AuthController.class.getSimpleName();

    private Context context;

    private SharedPreferences prefs;

    private SubscriberTask subscriberTask = null;

    private OpenIdApi api;

    /**
     * These are the app-wide default preferences, so values written here are visible to any code
     * that reads the same keys.
     */
    public AuthController(Context context, OpenIdApi api) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.api = api;
    }

    /**
     * Persists the ACR and updates the SmapiClient.
     *
     * @param individual the individual
     */
    private void saveAcr(Individual individual) {
        // The check throws before anything is written, and validateIndividual then removes the
        // stored ACR.
        String acr = individual.getAcr();
        if (acr == null) {
            throw new IndividualValueException("ACR missing");
        }

        prefs.edit().putString("preferences.lifecycle.acr", individual.getAcr()).apply();

        SmapiClient smapiClient = SmapiClient.requireInstance();
        smapiClient.setAcr(individual.getAcr());

    }

    private void saveCustomerRole(ServicesItem secureFamily) {
        // secureFamily is non-null here, because requireSubscribed runs first and throws on null.
        CustomerRole customerRole = secureFamily.getCustomerRole();
        if (customerRole == null) {
            throw new IndividualValueException("CustomerRole missing");
        }

        // enable Wifi auto-protect for childs
        if (customerRole == CustomerRole.CHILD ||
                   customerRole == CustomerRole.STANDALONE_CHILD) {
            // Auto-protect is only ever switched on here; any other role leaves the earlier
            // setting unchanged.
            prefs.edit().putBoolean("preferences.wifi_auto_protect", true).apply();
        }

        // The role is stored in its toString form, so readers must compare against that string.
        prefs.edit().putString("preferences.lifecycle.customer_role", customerRole.toString()).apply();
    }

    private void saveMsisdn(Individual individual) {
        String msisdn = individual.getMsisdn();
        // A null and an empty MSISDN both count as missing.
        if (msisdn == null || msisdn.isEmpty()) {
            throw new IndividualValueException("MSISDN is missing");
        }

        prefs.edit().putString("preferences.lifecycle.msisdn", msisdn).apply();
    }

    /**
     * The setup screen for an existing subscription is shown when there is no SECURE_FAMILY_VPN
     * service, when its status is null or SHOWN_INTENT, or when configuration_done is unset. Only
     * a VPN service with another status on a configured device starts SubscriberTask.
     */
    private void handleProvisioning(ServicesItem secureFamilyVpn) {
        ProvisioningStatus provisioningStatus = null;
        if (secureFamilyVpn != null) {
            provisioningStatus = secureFamilyVpn.getProvisioningStatus();
        }

        if (provisioningStatus == null || provisioningStatus == ProvisioningStatus.SHOWN_INTENT ||
                !prefs.getBoolean("preferences.configuration_done", false)) {
            setChanged();
            notifyResult(SetupVpnFragment.newExistingSubscription());
        } else {
            startSubscriberTask();
        }
    }

    private void processIndividual(Individual individual) {
        ServicesItem secureFamily = null;
        ServicesItem secureFamilyVpn = null;

        // Types are compared case-insensitively, and if a type appears more than once the last
        // matching service wins.
        for (ServicesItem service : individual.getServices()) {
            if ("SECURE_FAMILY".equalsIgnoreCase(service.getType())) {
                secureFamily = service;
            }
            if ("SECURE_FAMILY_VPN".equalsIgnoreCase(service.getType())) {
                secureFamilyVpn = service;
            }
        }

        // MSISDN and ACR are stored before the subscription check, so an unsubscribed customer
        // keeps them, while a value error removes them in validateIndividual. requireSubscribed
        // must come before saveCustomerRole, which assumes a non-null service.
        saveMsisdn(individual);
        saveAcr(individual);
        requireSubscribed(secureFamily);
        saveCustomerRole(secureFamily);
        handleProvisioning(secureFamilyVpn);
    }

    private void requireSubscribed(ServicesItem secureFamily) {
        // A customer counts as subscribed only when the SECURE_FAMILY service exists, its status
        // flag is true and its provisioning status is SUBSCRIBED. Failing any of these stops the
        // VPN before the exception is thrown.
        if (secureFamily == null || !secureFamily.isStatus() ||
                secureFamily.getProvisioningStatus() != ProvisioningStatus.SUBSCRIBED) {

            // without a subscription the tunnel must stop
            ConnectionService.stopVpn(context);
            throw new IndividualNoSubscriptionException("Customer is not subscribed");
        }
    }

    /**
     * Only these two exception types become notifications; any other runtime exception propagates
     * to the calling network callback.
     */
    private void validateIndividual(Individual individual) {
        try {
            processIndividual(individual);
        } catch (IndividualValueException ex) {
            // Invalid profile data clears the stored MSISDN and ACR and reports error 520. The
            // token and any earlier customer role stay stored.
            ex.getMessage();

            // remove invalid values
            prefs.edit().remove("preferences.lifecycle.msisdn").apply();
            prefs.edit().remove("preferences.lifecycle.acr").apply();

            // report error
            setChanged();
            notifyError(520);
        } catch (IndividualNoSubscriptionException ex) {
            // Clearing configuration_done means that, after subscribing, the next valid login goes
            // through the setup screen in handleProvisioning before SubscriberTask can run.
            ex.getMessage();

            // reset the configuration state
            prefs.edit().remove("preferences.configuration_done").apply();

            // go to subscription web site
            setChanged();
            notifyResult(SubscriptionWebFragment.newInstance(
                    context.getString(R.string.url_menu_secure_net_website),
                    context.getString(R.string.url_subscribe_return_url)));
        }
    }

    private void startSubscriberTask() {
        // Each call replaces the field, so cancelTask only reaches the most recently started task.
        subscriberTask = new SubscriberTask(context);
        subscriberTask.execute("getSubscriber");
    }

    public void authenticate(String code, String nonce) {
        AuthenticateRequest request = new AuthenticateRequest();
        request.setCode(code);
        request.setNonce(nonce);
        // A new random UUID string is sent with every request, and the reply is handled by
        // AuthenticateCallback.
        api.authenticate(request, UUID.randomUUID().toString()).enqueue(new AuthenticateCallback());
    }

    /**
     * Refreshes the stored token; observers are cleared when no token is stored.
     */
    public void refreshToken() {
        // Gson returns null for a null JSON string, so a missing "TOKEN_DATA" entry ends in
        // onCleared without any request. The stored JSON may come from an AuthenticateResponse or
        // a TokenData; Gson fills only the RefreshToken fields whose names match.
        String tokenString = prefs.getString("TOKEN_DATA", null);
        RefreshToken token = new Gson().fromJson(tokenString, RefreshToken.class);
        if (token == null) {
            setChanged();
            notifyCleared();
        } else {
            api.refresh(token, UUID.randomUUID().toString()).enqueue(
                    new TokenRefreshCallback());
        }
    }

    public void fetchIndividual() {
        String tokenString = prefs.getString("TOKEN_DATA", null);
        // This requires a "TOKEN_DATA" entry stored by an earlier authenticate or refresh.
        TokenData token = new Gson().fromJson(tokenString, TokenData.class);
        api.getIndividual(token.getAccessToken(), UUID.randomUUID().toString()).enqueue(
                new IndividualCallback());
    }

    public void cancelTask() {
        // Does nothing if no subscriber task has been started.
        if (subscriberTask != null) {
            subscriberTask.cancel(true);
        }
    }

    private class AuthenticateCallback extends RetryingCallback<AuthenticateResponse> {

        @Override
        public void handleFailure(Call<AuthenticateResponse> call, Throwable t) {
            // An UnsuccessfulHttpException is reported as 514, and any other throwable, such as an
            // I/O failure, as 513.
            final int error = t instanceof UnsuccessfulHttpException ?
                    514 : 513;

            setChanged();
            notifyError(error);
        }

        @Override
        protected void handleSuccess(Call<AuthenticateResponse> call,
                Response<AuthenticateResponse> response) {
            AuthenticateResponse authenticateResponse = response.body();
            // The whole authenticate response, including the individual, is stored as the token
            // JSON that refreshToken and fetchIndividual later parse.
            prefs.edit().putString("TOKEN_DATA",
                    new Gson().toJson(authenticateResponse)).apply();
            Individual individual = authenticateResponse.getIndividual();
            validateIndividual(individual);
        }
    }

    private class IndividualCallback extends RetryingCallback<IndividualResponse> {

        @Override
        public void handleFailure(Call<IndividualResponse> call, Throwable t) {
            final int error = t instanceof UnsuccessfulHttpException ?
                    514 : 513;

            setChanged();
            notifyError(error);
        }

        @Override
        public void handleSuccess(Call<IndividualResponse> call,
                Response<IndividualResponse> response) {
            IndividualResponse individualResponse = response.body();
            Individual individual = individualResponse.getIndividual();
            validateIndividual(individual);
        }
    }

    private class TokenRefreshCallback extends RetryingCallback<TokenData> {

        @Override
        public void handleFailure(Call<TokenData> call, Throwable t) {
            // A failed refresh is reported as cleared, not as an error, the same outcome as having
            // no stored token.
            setChanged();
            notifyCleared();
        }

        @Override
        public void handleSuccess(Call<TokenData> call, Response<TokenData> response) {
            TokenData tokenData = response.body();
            // The refreshed TokenData replaces the stored JSON, so fields that only the
            // authenticate response carried are no longer stored.
            prefs.edit().putString("TOKEN_DATA",
                new Gson().toJson(tokenData)).apply();
            setChanged();
            // Ready carries no payload; the new token is only available from preferences.
            notifyReady();
        }
    }

    /**
     * Gets the subscriber settings, retrying up to three times on error.
     */
    private class SubscriberTask extends FacadeUserTask {

        SubscriberTask(Context context) {
            super(context);
        }

        @Override
        protected Object doInBackground(String... params) {
            Object result = null;
            // Attempts are retried immediately, with no delay, and the loop stops at the first
            // result that is not an error. After three errors the last ErrorResult is returned.
            for (int i = 0; i < 3; i++) {
                result = super.doInBackground(params);

                if (!(result instanceof ErrorResult)) {
                    break;
                }
            }
            return result;
        }

        private void reportUrlFilterState(FacadeUser facadeUser) {
            if (facadeUser.isBlacklist()) {
                SmapiClient.requireInstance().
                        trackEvent("URLfilter_enabled", "config");
            } else {
                SmapiClient.requireInstance().
                        trackEvent("URLfilter_disabled", "config");
            }
        }

        private void reportAntivirusState(FacadeUser facadeUser) {
            if (facadeUser.isAntivirus()) {
                SmapiClient.requireInstance().
                        trackEvent("AV_enabled", "config");
            } else {
                SmapiClient.requireInstance().
                        trackEvent("AV_disabled", "config");
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any result that is not an ErrorResult is cast to FacadeUser.
            if (result instanceof ErrorResult) {
                setChanged();
                notifyError(((ErrorResult) result).getErrorCode());
            } else {
                FacadeUser facadeUser = (FacadeUser) result;

                // set facade user for other fragments
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("preferences.antivirus", facadeUser.isAntivirus());
                editor.putBoolean("preferences.blacklist", facadeUser.isBlacklist());
                editor.apply();

                // report state to smapi
                reportUrlFilterState(facadeUser);
                reportAntivirusState(facadeUser);

                setChanged();
                notifyResult(HomeFragment.newInstance());
            }
        }
    }
}
