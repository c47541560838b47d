/*
 * Turns an ApiMethod and its parameters into an OkHttp request, sends it synchronously, and hands
 * the parsed JSON back to that method to build a typed result. execute drives the flow: the
 * method's ApiRequest supplies the path, headers, parameters and files, while buildHeaders and
 * collectParams add the user agent, the device id and an access token, which goes either in an
 * Authorization header or in the parameters depending on the auth gatekeeper. Signed requests get
 * a random nonce and a SHA-256 request hash as headers, and the reply must carry a matching server
 * signature. handleResponse then turns error payloads, or any status of 300 or above, into an
 * ApiException after notifying error listeners; otherwise it notifies success listeners.
 * Dependencies are looked up once as injected providers, and one shared instance is created lazily
 * under a class lock.
 */
package com.facebook.preloads.platform.support.http.method;

import android.text.TextUtils;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.secret.Secret;
import com.facebook.preloads.platform.support.http.request.RequestContext;
import com.facebook.preloads.platform.support.http.useragent.UserAgentProvider;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiMethodCallerImpl implements ApiMethodCaller {
    /**
     * Request tag set on every request built by execute, returned through getBaseHeaders so a
     * subclass can substitute its own.
     */
    private static final RequestContext baseHeaders = new RequestContext(61166);
    /**
     * Shared instance filled in by createInstance; volatile so the unlocked first null check reads
     * a fully published object.
     */
    private static volatile ApiMethodCallerImpl sInjectorInstance = null;
    /**
     * Second request tag, added alongside the base one only for requests whose usesTokenHeaders is
     * true.
     */
    private static final RequestContext tokenHeaders = new RequestContext(48059);
    private final Provider<EndpointProvider> basicEndpoint;
    private final Provider<CountersStore> verificationLogger;
    /**
     * Child context wrapping the constructor's injector; every provider and set below is resolved
     * against it, and resolveAccessToken uses it again on each call.
     */
    private InjectionContext injectionContext;
    private final Provider<String> deviceIdProvider;
    /**
     * Notified in handleResponse before an ApiException is thrown; a listener that throws is
     * logged and the remaining listeners still run.
     */
    private final Set<ErrorListener> errorListeners;
    private final Provider<ErrorLogger> errorReporter;
    private final Provider<OkHttpClient> httpClient;
    /**
     * Random source for the oxp_nonce header; see generateNonce.
     */
    private final Provider<SecureRandom> nonceSource;
    private final Provider<SignatureVerifier> responseVerifier;
    /**
     * Notified in handleResponse only when no error was found; exceptions from these listeners are
     * not caught and leave execute.
     */
    private final Set<SuccessListener> successListeners;
    private final Provider<UserAgentProvider> userAgentProvider;
    /**
     * Endpoint used instead of basicEndpoint for requests that report isZeroRated.
     */
    private final Provider<EndpointProvider> zeroAwareEndpoint;
    /**
     * Decides where the token goes: when enabled it is sent in an Authorization header and
     * stripped from the parameters, otherwise it is sent as an access_token parameter.
     */
    private final Provider<AuthHeaderGatekeeper> authEnabled;

    /**
     * Looks the instance up through the injector registry by its binding id rather than
     * constructing it directly.
     */
    public static final ApiMethodCallerImpl getInstance(InjectionContext injector) {
        return (ApiMethodCallerImpl) InjectorRegistry.getInstance(ApiMethodModule.BindingIds.apiMethodCallerImplId, injector, null);
    }

    /**
     * Double-checked creation: once the instance exists the lock is skipped, and inside the lock
     * construction only happens when PooledInjectionContext.obtain returns an entry. The
     * constructor runs inside the scoped injector's scope, and both the scope and the pool entry
     * are released in finally blocks even if construction throws. When obtain returns null,
     * whatever sInjectorInstance currently holds is returned, which can be null.
     */
    public static final ApiMethodCallerImpl createInstance(InjectionContext injector, Object obj) {
        if (sInjectorInstance == null) {
            synchronized (ApiMethodCallerImpl.class) {
                PooledInjectionContext poolEntryForCreate = PooledInjectionContext.obtain(sInjectorInstance, injector);
                if (poolEntryForCreate != null) {
                    try {
                        InjectionContext mergeWith = injector.getScopedInjector();
                        try {
                            InjectorRegistry.enterScope(mergeWith);
                            sInjectorInstance = new ApiMethodCallerImpl(mergeWith);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        poolEntryForCreate.release();
                    }
                }
            }
        }
        return sInjectorInstance;
    }

    /**
     * The context must be created first because every lookup below passes this.injectionContext;
     * only providers are obtained here, and the dependencies themselves are fetched later through
     * get().
     */
    public ApiMethodCallerImpl(InjectionContext injector) {
        this.injectionContext = new InjectionContext(0, injector);
        this.httpClient = InjectorRegistry.getProvider(BindingKeys.OK_HTTP_CLIENT_ID, this.injectionContext);
        this.zeroAwareEndpoint = InjectorRegistry.getProvider(BindingKeys.zeroAwareEndpointId, this.injectionContext);
        this.basicEndpoint = InjectorRegistry.getProvider(BindingKeys.basicEndpointId, this.injectionContext);
        this.userAgentProvider = InjectorRegistry.getProvider(BindingKeys.userAgentProviderId, this.injectionContext);
        this.deviceIdProvider = InjectorRegistry.getProvider(BindingKeys.DEVICE_ID, this.injectionContext);
        this.errorListeners = (Set) InjectorRegistry.getSet(BindingKeys.errorListenersId, this.injectionContext);
        this.successListeners = (Set) InjectorRegistry.getSet(BindingKeys.successListenersId, this.injectionContext);
        this.responseVerifier = InjectorRegistry.getProvider(BindingKeys.signatureVerifierId, this.injectionContext);
        this.nonceSource = InjectorRegistry.getProvider(BindingKeys.SECURE_RANDOM, this.injectionContext);
        this.errorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, this.injectionContext);
        this.verificationLogger = InjectorRegistry.getProvider(BindingKeys.COUNTERS_STORE, this.injectionContext);
        this.authEnabled = InjectorRegistry.getProvider(BindingKeys.authEnabledId, this.injectionContext);
    }

    /**
     * Tag applied to every request in execute; protected so a subclass can supply a different one.
     */
    protected Object getBaseHeaders() {
        return baseHeaders;
    }

    /**
     * Builds, sends and decodes one API call; checked exceptions from I/O and JSON parsing escape
     * unchecked through SneakyThrows. Headers, URL and body must all be final before signing,
     * because the User-Agent, path, query and body all feed the request hash. Throws ApiException
     * for error responses and IllegalStateException when signature checks fail.
     */
    @Override // com.facebook.preloads.platform.support.http.method.ApiMethodCaller
    @SneakyThrows
    public <PARAMS, RESULT> RESULT execute(ApiMethod<PARAMS, RESULT> apiMethod, PARAMS params) {
        ApiRequest request = apiMethod.buildRequest(params);
        Request.Builder builder = new Request.Builder();
        builder.tag(getBaseHeaders());
        if (request.usesTokenHeaders()) {
            builder.tag(tokenHeaders);
        }
        builder.headers(buildHeaders(request));
        // Base URL of the chosen endpoint with the request path appended; query parameters are
        // added below only for GET.
        HttpUrl url = buildRequest(request);
        switch (request.method()) {
            case GET:
                // A GET cannot carry files, so the call is rejected before any network use.
                if (!request.files().isEmpty()) {
                    throw new IllegalArgumentException("File parameters are not supported as part of GET request.");
                }
                // For GET the merged parameters, including device_id and possibly access_token, go
                // into the query string.
                url = addQueryParams(request, url.newBuilder()).build();
                builder.get();
                break;
            case POST:
                // POST without files is sent url-encoded; with files it becomes multipart form
                // data holding both the files and the parameters.
                if (request.files().isEmpty()) {
                    builder.post(buildFormBody(request));
                    break;
                } else {
                    builder.post(buildMultipartBody(request));
                    break;
                }
            // Any other method value fails before a request is built.
            default:
                throw new IllegalStateException("ApiMethodCallerImpl doesn't support this request method.");
        }
        builder.url(url);
        Request httpRequest = builder.build();
        // Signing runs on the built request so the hash covers the final URL, User-Agent header
        // and body.
        if (request.isSigned()) {
            httpRequest = signRequest(httpRequest);
        }
        OkHttpClient client = this.httpClient.get();
        int timeoutSeconds = request.timeoutSeconds();
        // A positive per-request timeout derives a new client using the same value for connect,
        // read and write, e.g. 10 gives 10 seconds for each; zero or negative keeps the injected
        // client's settings.
        if (timeoutSeconds > 0) {
            client = this.httpClient.get().newBuilder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS).readTimeout(timeoutSeconds, TimeUnit.SECONDS).writeTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
        }
        // Synchronous call that blocks the current thread until the response arrives.
        Response response = client.newCall(httpRequest).execute();
        // The whole body is read into one string, and that same text is used for the signature
        // check, for error parsing and for the result.
        String body = response.body().string();
        JSONObject parsedResponse = parseResponse(body);
        // Verification runs before handleResponse, so a signed response with a bad signature fails
        // with IllegalStateException even when its status also signals an error.
        verifyResponse(request, response, body, parsedResponse);
        handleResponse(body, response.code(), response.message(), url);
        // Reached only when handleResponse found no error.
        return apiMethod.parseResponse(params, new ApiResult(parsedResponse));
    }

    /**
     * Chooses the zero-aware endpoint for zero-rated requests and the basic one otherwise;
     * addPathSegments splits the path on slashes, so a/b is added as two segments.
     */
    private HttpUrl buildRequest(ApiRequest apiRequest) {
        String path = apiRequest.path();
        return (apiRequest.isZeroRated() ? this.zeroAwareEndpoint.get().getEndpoint() : this.basicEndpoint.get().getEndpoint()).newBuilder().addPathSegments(path).build();
    }

    /**
     * Starts from the request's own headers and overwrites any User-Agent with the provider's
     * value, which signRequest later hashes. When the gatekeeper is on, a non-empty resolved token
     * is sent as "OAuth " plus the token, replacing any Authorization header the request set.
     */
    private Headers buildHeaders(ApiRequest apiRequest) {
        Headers.Builder builder = apiRequest.headers().newBuilder();
        builder.set("User-Agent", this.userAgentProvider.get().getUserAgent());
        if (this.authEnabled.get().isEnabled()) {
            Secret resolveAccessToken = resolveAccessToken(apiRequest);
            if (!Secret.isNullOrEmpty(resolveAccessToken) && resolveAccessToken != null) {
                builder.set("Authorization", Secret.concat("OAuth ", resolveAccessToken).unwrap(Secret.RedactionReason.of("Sent as a header - will no be logged as part of the URL")));
            }
        }
        return builder.build();
    }

    /**
     * Adds one query entry per key-value pair, so a key with two values appears twice; the
     * multimap gives no guaranteed order.
     */
    private HttpUrl.Builder addQueryParams(ApiRequest apiRequest, HttpUrl.Builder builder) {
        Multimap<String, String> collectParams = collectParams(apiRequest);
        for (Map.Entry<String, String> entry : collectParams.entries()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /**
     * Url-encoded body built from the same merged parameters a GET would put in the query.
     */
    private FormBody buildFormBody(ApiRequest apiRequest) {
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<Map.Entry<String, String>> it = collectParams(apiRequest).entries().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            builder.add(next.getKey(), next.getValue());
        }
        return builder.build();
    }

    /**
     * File parts come first, each named by its field name and file name and typed by its content
     * type, followed by every merged parameter as a plain text part.
     */
    private RequestBody buildMultipartBody(ApiRequest apiRequest) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        Iterator it = apiRequest.files().iterator();
        while (it.hasNext()) {
            FilePart filePart = (FilePart) it.next();
            builder.addFormDataPart(filePart.fieldName, filePart.file.getName(), RequestBody.create(MediaType.parse(filePart.contentType), filePart.file));
        }
        Iterator<Map.Entry<String, String>> it2 = collectParams(apiRequest).entries().iterator();
        while (it2.hasNext()) {
            Map.Entry<String, String> next = it2.next();
            builder.addFormDataPart(next.getKey(), next.getValue());
        }
        return builder.build();
    }

    /**
     * Merges request parameters with computed ones in three passes: overrides replace existing
     * values, defaults are added only for keys the request lacks, and removed keys are deleted
     * last so they win over both. For example, with the gatekeeper on, an access_token given by
     * the request is dropped, while a request-supplied device_id is kept over the injected one.
     */
    private Multimap<String, String> collectParams(ApiRequest apiRequest) {
        Set<String> removedKeys = new HashSet<>();
        Map<String, String> overrides = new HashMap<>();
        Map<String, String> defaults = new HashMap<>();
        if (!this.authEnabled.get().isEnabled()) {
            Secret resolveAccessToken = resolveAccessToken(apiRequest);
            if (!Secret.isNullOrEmpty(resolveAccessToken) && resolveAccessToken != null) {
                // With the gatekeeper off the token travels as a parameter, so for GET it ends up
                // in the URL query.
                defaults.put("access_token", resolveAccessToken.unwrap(Secret.RedactionReason.ofWithDetail("T60820627", "Send over header to Facebook domain with TLS")));
            }
        } else {
            removedKeys.add("access_token");
        }
        defaults.put("device_id", this.deviceIdProvider.get());
        // Copying into a HashMultimap keeps every value per key but drops repeated identical
        // key-value pairs and loses their order.
        Multimap<String, String> params = HashMultimap.create(apiRequest.params().getParams());
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            params.removeAll(entry.getKey());
            params.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry2 : defaults.entrySet()) {
            if (!params.containsKey(entry2.getKey())) {
                params.put(entry2.getKey(), entry2.getValue());
            }
        }
        for (String key : removedKeys) {
            params.removeAll(key);
        }
        return params;
    }

    /**
     * Picks the token in priority order: an access_token parameter when it has exactly one value,
     * then the request's own non-empty token, then the injected access token binding. With zero or
     * several access_token values the parameter is ignored.
     */
    private Secret resolveAccessToken(ApiRequest apiRequest) {
        ImmutableList<String> values = apiRequest.params().getParams().get("access_token").asList();
        String str = values.size() == 1 ? values.get(0) : null;
        if (str != null) {
            return Secret.fromStringTransitional(str);
        }
        Secret accessToken = apiRequest.accessToken();
        if (!Secret.isNullOrEmpty(accessToken) && accessToken != null) {
            return accessToken;
        }
        return (Secret) InjectorRegistry.getInstance(BindingKeys.accessTokenId, this.injectionContext);
    }

    /**
     * Hashes the text User-Agent, "::", path, "::" and then the raw body bytes with SHA-256, and
     * sends the hex digest as oxp_request_hash together with a fresh oxp_nonce. For example, user
     * agent ua, path /x and query a=1 hash "ua::/x?a=1::" followed by the body. Encoded path and
     * query are used so the text matches what goes on the wire, and User-Agent is always present
     * because buildHeaders sets it. verifyResponse reads both headers back from the request the
     * response reports.
     */
    @SneakyThrows
    private Request signRequest(Request request) {
        Request.Builder builder = request.newBuilder();
        HttpUrl url = request.url();
        String path = url.encodedPath();
        String query = url.encodedQuery();
        // With an empty or absent query, neither the "?" nor the query is hashed.
        if (!TextUtils.isEmpty(query)) {
            path = path + "?" + query;
        }
        Charset charset = Charsets.UTF_8;
        Buffer buffer = new Buffer();
        buffer.writeString(request.header("User-Agent"), charset);
        buffer.writeString("::", charset);
        buffer.writeString(path, charset);
        buffer.writeString("::", charset);
        if (request.body() != null) {
            request.body().writeTo(buffer);
        }
        ByteString requestHash = buffer.sha256();
        builder.header("oxp_nonce", Long.toString(generateNonce()));
        builder.header("oxp_request_hash", requestHash.hex());
        return builder.build();
    }

    /**
     * A top-level value that is not an object is wrapped under a "response" key, so the body [1,2]
     * becomes {"response":[1,2]}; an empty or malformed body throws JSONException unchecked.
     */
    @SneakyThrows
    JSONObject parseResponse(String str) {
        Object nextValue = new JSONTokener(str).nextValue();
        if (nextValue instanceof JSONObject) {
            return (JSONObject) nextValue;
        }
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("response", nextValue);
        return jSONObject;
    }

    /**
     * Below 300, a body that carries an error field is still treated as a failure. From 400 to 499
     * an error is parsed from the body when it is a JSON object; any other status of 300 or above,
     * and any 4xx body with no recognised error, becomes a generic ApiError with code -1 and the
     * HTTP message. All error listeners run before ApiException is thrown.
     */
    @SneakyThrows
    void handleResponse(String str, int i, String str2, HttpUrl url) {
        Optional<ApiError> optional = Optional.absent();
        if (i < 300) {
            optional = parseError(parseResponse(str), i, url);
        } else {
            if (i >= 400 && i < 500) {
                try {
                    optional = parseError(new JSONObject(str), i, url);
                } catch (JSONException unused) {
                    // Body is not JSON; a generic error is reported below.
                }
            }
            if (!optional.isPresent()) {
                optional = Optional.of(new ApiError(i, -1, str2, str, url));
            }
        }
        // Listener failures are logged and swallowed so one listener cannot stop the others or
        // replace the ApiException.
        if (optional.isPresent()) {
            for (ErrorListener errorListener : this.errorListeners) {
                try {
                    errorListener.onError(optional.get());
                } catch (Throwable th) {
                    this.errorReporter.get().logError("ApiMethodCallerImpl_API_ERROR_LISTENER", th);
                }
            }
            throw new ApiException(optional.get());
        }
        for (SuccessListener successListener : this.successListeners) {
            successListener.onSuccess(url);
        }
    }

    /**
     * Recognises two payload shapes and returns absent when neither error_code nor error is
     * present; the HTTP status, the full JSON text and the URL are stored with every error.
     */
    public Optional<ApiError> parseError(JSONObject json, int i, HttpUrl url) throws JSONException {
        // error_code gives the code, and error_msg the message, unless error_data is a JSON string
        // holding error_message, which then takes precedence.
        if (json.has("error_code")) {
            int errorCode = json.optInt("error_code", -1);
            String errorMessage = json.optString("error_msg", null);
            String errorData = json.optString("error_data", null);
            if (errorData != null) {
                try {
                    JSONObject errorDataJson = new JSONObject(errorData);
                    if (errorDataJson.has("error_message")) {
                        errorMessage = errorDataJson.optString("error_message", errorMessage);
                    }
                } catch (JSONException unused) {
                    // error_data is not JSON; keep error_msg.
                }
            }
            return Optional.of(new ApiError(i, errorCode, errorMessage, json.toString(), url));
        }
        // An integer error is the code, with error_description as the message; an object error
        // gives code and message, falling back to description, e.g.
        // {"error":{"code":5,"message":"m"}} yields code 5 and message m.
        if (json.has("error")) {
            Object error = json.get("error");
            if (error instanceof Integer) {
                return Optional.of(new ApiError(i, ((Integer) error).intValue(), json.optString("error_description", null), json.toString(), url));
            }
            if (error instanceof JSONObject) {
                JSONObject errorJson = (JSONObject) error;
                int code = errorJson.optInt("code", -1);
                String description = errorJson.has("description") ? errorJson.optString("description", null) : null;
                return Optional.of(new ApiError(i, code, errorJson.has("message") ? errorJson.optString("message", null) : description, json.toString(), url));
            }
            // Any other error value yields code -1 and no message.
            return Optional.of(new ApiError(i, -1, null, json.toString(), url));
        }
        return Optional.absent();
    }

    /**
     * Does nothing for unsigned requests. Otherwise it needs a non-empty oxp_sign header and a
     * verifier match over the raw body plus the nonce that was sent, counting the outcome before
     * failing on a mismatch. A request_hash in the body must equal the hash that was sent; a body
     * without request_hash passes this step.
     */
    void verifyResponse(ApiRequest apiRequest, Response response, String str, JSONObject json) {
        if (!apiRequest.isSigned()) {
            return;
        }
        long nonce = Long.parseLong(response.request().header("oxp_nonce"));
        String signature = response.header("oxp_sign");
        if (Strings.isNullOrEmpty(signature)) {
            throw new IllegalStateException("Missing signature from server, cannot verify");
        }
        boolean verified = this.responseVerifier.get().verify(str, signature, nonce);
        logVerification(verified);
        if (!verified) {
            throw new IllegalStateException("Response signature does not match, cannot verify");
        }
        String expectedHash = response.request().header("oxp_request_hash");
        String actualHash = json.optString("request_hash", null);
        if (actualHash != null && !Objects.equal(expectedHash, actualHash)) {
            String format = String.format("Invalid request hash. Expected: '%s', was: '%s'", expectedHash, actualHash);
            this.errorReporter.get().logSoftError("ApiMethodCallerImpl_INVALID_HASH", format);
            throw new IllegalStateException(format);
        }
    }

    /**
     * Counts each verification outcome under its own counter path, one for success and one for
     * failure.
     */
    private void logVerification(boolean z) {
        String str = z ? "/responseverification/success" : "/responseverification/failure";
        this.verificationLogger.get().incrementCounter(str);
    }

    // Retries a few times so that a zero nonce is avoided.
    private long generateNonce() {
        // Up to five draws; the first nonzero value is returned at once, and only five zero draws
        // in a row reach the soft error and the zero result.
        for (int i = 0; i < 5; i++) {
            long nextLong = this.nonceSource.get().nextLong();
            if (nextLong != 0) {
                return nextLong;
            }
        }
        this.errorReporter.get().logSoftError("ApiMethodCallerImpl_INVALID_NONCE", "Nonce is zero.");
        return 0L;
    }
}
