package cl.solrotec.isci.transportinspector.api;

import cl.solrotec.isci.transportinspector.TranSappApplication;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Shared by every Retrofit instance this class builds.
     */
    private static final OkHttpClient httpClient = createHttpClient();
    private static Retrofit retrofit = null;

    /**
     * Rebuilds the instance, picking up the base URL as it stands now.
     */
    public static void init() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(httpClient);
        builder.baseUrl(getBaseUrl());
        // Callbacks on the main thread, as Retrofit gives them on a device; on a plain JVM they
        // would otherwise run on OkHttp's threads.
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        retrofit = builder.build();
    }

    private static OkHttpClient createHttpClient() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Logs full request and response bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(30L, TimeUnit.SECONDS);
        okHttpClientBuilder.addInterceptor(loggingInterceptor);

        return okHttpClientBuilder.build();
    }

    /**
     * Lazily built and not synchronized, so concurrent first calls may each build one.
     */
    public static Retrofit getInstance() {
        if (retrofit == null)
            init();
        return retrofit;
    }

    /**
     * The system property api.base.url, when set, replaces the server address (runs and tests
     * point it at the local stand-in server); call init() after changing it.
     */
    private static String getBaseUrl() {
        String override = System.getProperty("api.base.url");
        if (override != null) {
            return override;
        }
        // The dev endpoint needs both the preference flag and a debug build; either alone gives
        // production.
        if (TranSappApplication.loadDefaultPreferences().getBoolean("USE_URL_DEV", false) && TranSappApplication.isDebugBuild()) {
            return "https://api-dev.service.example/v5/phone/";
        }
        return "https://api.service.example/v5/phone/";
    }
}
