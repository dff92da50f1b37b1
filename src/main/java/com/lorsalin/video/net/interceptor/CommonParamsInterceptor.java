/*
 * Adds a fixed set of device, app and session query parameters to the URL of every outgoing OkHttp
 * request, then passes the request down the chain. The carrier and OAID are read when the
 * interceptor is built, and the hashed IMEI values are computed on first use and cached. Screen
 * metrics, token, locale, network type and time are read again for each request. The vc value is
 * an MD5 over the token, package name, version name, language, timestamp and sign key, several of
 * which are also sent as separate parameters.
 */
package com.lorsalin.video.net.interceptor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import auth.TokenHelper;

import com.fun.openid.sdk.FunOpenIDSdk;
import com.fun.report.sdk.FunReportSdk;
import com.lorsalin.video.App;
import com.lorsalin.video.AppConfig;
import com.lorsalin.video.base.AppPrefs;
import com.lorsalin.video.utils.NetworkUtils;
import com.lorsalin.video.utils.OperatorUtils;
import com.umeng.commonsdk.statistics.common.HelperUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CommonParamsInterceptor implements Interceptor {
    /**
     * Used only as the last part of the vc digest input; this default stays unless the constructor
     * receives a non-null key.
     */
    private String signKey = "YOUR_SIGN_KEY";
    private Context context;
    private String operator;
    /**
     * Starts empty and is filled by the callback given to getOaid, so a request made before that
     * callback runs sends an empty oaid.
     */
    private String oaid = "";
    private String imeiMd5 = "";
    private String imeiNewMd5 = "";

    public CommonParamsInterceptor(@Nullable String signKey) {
        // Both the context and the operator come from the application instance, so that instance
        // must already exist when the interceptor is created.
        this.context = App.Companion.getInstance();
        operator = OperatorUtils.getOperator(App.Companion.getInstance());
        FunOpenIDSdk.getOaid(context, this::setOaid);
        if (signKey != null) {
            this.signKey = signKey;
        }
    }

    private String getImeiMd5(Context context) {
        // The hash is cached only after a non-empty IMEI is found; while the SDK returns an empty
        // value, each request tries again and sends an empty string.
        if (TextUtils.isEmpty(imeiMd5)) {
            String imei = FunOpenIDSdk.getImei(context);
            if (!TextUtils.isEmpty(imei)) {
                imeiMd5 = FunOpenIDSdk.getMD5(imei);
            }
        }
        return imeiMd5;
    }

    private String getImeiNewMd5(Context context) {
        if (TextUtils.isEmpty(imeiNewMd5)) {
            String imeiNew = FunOpenIDSdk.getImeiNew(context);
            if (!TextUtils.isEmpty(imeiNew)) {
                imeiNewMd5 = FunOpenIDSdk.getMD5(imeiNew);
            }
        }

        return imeiNewMd5;
    }


    /**
     * Falls back to cn only when the default locale has no language, so the lang value that also
     * feeds the vc digest is never empty.
     */
    private String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "cn";
        }

        return language;
    }

    private String getCountry() {
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "CN";
        }

        return country;
    }

    private void setOaid(String oaid) {
        this.oaid = oaid;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        HttpUrl.Builder builder = originalRequest.url().newBuilder();

        String token = TokenHelper.getToken(context);
        String language = getLanguage();
        // The time is read once, so the ts parameter and the vc digest use the same millisecond
        // value.
        String timeStamp = "" + System.currentTimeMillis();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();


        builder.addQueryParameter("w", "" + displayMetrics.widthPixels)
                .addQueryParameter("h", "" + displayMetrics.heightPixels)
                .addQueryParameter("model", Build.MODEL)
                .addQueryParameter("vendor", Build.MANUFACTURER)
                .addQueryParameter("sdk", "" + Build.VERSION.SDK_INT)
                .addQueryParameter("dpi", "" + displayMetrics.densityDpi)
                .addQueryParameter("pkg", "com.short.video.sdd")
                .addQueryParameter("v", String.valueOf(10003))
                .addQueryParameter("vn", "1.0.3")
                .addQueryParameter("vs", "")
                .addQueryParameter("lc", "default")
                .addQueryParameter("lang", language)
                .addQueryParameter("os", "android")
                .addQueryParameter("op", !TextUtils.isEmpty(operator) ? operator : "")
                .addQueryParameter("locale", getCountry())
                .addQueryParameter("ntt", NetworkUtils.getNetworkType(context))
                .addQueryParameter("ts", timeStamp)
                .addQueryParameter("telecom", "")
                .addQueryParameter("brand", Build.BRAND)
                .addQueryParameter("mac", "")
                .addQueryParameter("tk", token)
                .addQueryParameter("ibu", "" + FunReportSdk.b().f());

        // invt is added only when the invite flag is on; when the flag is off the parameter is
        // left out, not sent as 0.
        if (AppConfig.inviteEnabled) {
            builder.addQueryParameter("invt","1");
        }
        // The parts are joined with no separators; for example, token abc and language en give
        // abccom.short.video.sdd1.0.3en, followed by the timestamp and the sign key, before
        // hashing.
        builder
                .addQueryParameter("vc", HelperUtils.getMD5(token + "com.short.video.sdd" + "1.0.3" +
                        language + timeStamp + this.signKey))
                .addQueryParameter("immd5", getImeiMd5(context))
                .addQueryParameter("imnewmd5", getImeiNewMd5(context))
                .addQueryParameter("oaid", oaid)
                .addQueryParameter("anid", FunOpenIDSdk.getAndroidId(context))
                .addQueryParameter("channel", "promotion")
                .addQueryParameter("szlmdp", String.valueOf(AppPrefs.INSTANCE.getDeviceType()))
                .addQueryParameter("szlmdid", AppPrefs.INSTANCE.getDeviceId());

        // Only the URL is replaced; newBuilder carries the original method, headers and body over
        // to the new request.
        Request request = originalRequest.newBuilder()
                .url(builder.build())
                .build();

        return chain.proceed(request);
    }
}
