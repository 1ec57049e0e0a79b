/*
 * Registers an app-wide Glide module through the annotation, so that Glide fetches every GlideUrl
 * it loads as an InputStream with the OkHttpClient held in B39ObservableFactory.OKHttpHolder
 * instead of its default HTTP stack. applyOptions leaves the builder's defaults as they are.
 */
package com.smart.nativepage.glide_module;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.smart.nativepage.B39ObservableFactory;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * 必须实现 AppGlideModule 的一个实例，并用@GlideModule注解,才能启用generated API特性。
 * <p>
 * 图片请求统一交给 B39ObservableFactory 中的 OkHttpClient 处理。
 */
@GlideModule
public class NotSafeHttpsClientModule extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {

    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // replace removes the loaders already registered for the GlideUrl to InputStream pair and
        // installs this one in their place, so image downloads use whatever settings that shared
        // client carries.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(B39ObservableFactory.OKHttpHolder.OK_HTTP_CLIENT));
    }
}
