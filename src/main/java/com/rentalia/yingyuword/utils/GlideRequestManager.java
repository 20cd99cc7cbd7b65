package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * RequestManager subclass whose overrides route every short-named base entry point through a named
 * method, so callers get GlideRequest instances typed by resource class instead of plain
 * RequestBuilder.
 */
public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
                               @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder a(@NonNull Class resourceClass) {
        return asType(resourceClass);
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> asType(@NonNull Class<ResourceType> resourceClass) {
        // Passes the inherited fields a and b unchanged, so the request shares this manager's
        // Glide instance and context.
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds only because the base j() ends in a(Class), which this class overrides to
        // return GlideRequest; without that override the cast would fail at runtime.
        return (GlideRequest<Bitmap>) super.j();
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder j() {
        return asBitmap();
    }

    @NonNull
    @CheckResult
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.k();
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder k() {
        return asGif();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.l();
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder l() {
        return asDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadBitmap(@Nullable Bitmap bitmap) {
        // Each load* calls the super overload, never this class's b(...), because the b overrides
        // below call back into load* and would loop forever.
        return (GlideRequest<Drawable>) super.b(bitmap);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadDrawable(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.b(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable Bitmap bitmap) {
        return loadBitmap(bitmap);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadString(@Nullable String string) {
        return (GlideRequest<Drawable>) super.b(string);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable String string) {
        return loadString(string);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable String string) {
        return loadString(string);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadUri(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.b(uri);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadFile(@Nullable File file) {
        return (GlideRequest<Drawable>) super.b(file);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable File file) {
        return loadFile(file);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable File file) {
        return loadFile(file);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadResourceId(@Nullable @RawRes @DrawableRes Integer resourceId) {
        return (GlideRequest<Drawable>) super.b(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable @RawRes @DrawableRes Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable @RawRes @DrawableRes Integer resourceId) {
        return loadResourceId(resourceId);
    }

    /**
     * Kept deprecated to match the deprecated base overloads for URL models.
     */
    @Deprecated
    @CheckResult
    public GlideRequest<Drawable> loadUrl(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.b(url);
    }

    @Override
    @Deprecated
    @CheckResult
    public Object a(@Nullable URL url) {
        return loadUrl(url);
    }

    @Override
    @Deprecated
    @CheckResult
    public RequestBuilder b(@Nullable URL url) {
        return loadUrl(url);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadBytes(@Nullable byte[] bytes) {
        return (GlideRequest<Drawable>) super.b(bytes);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable byte[] bytes) {
        return loadBytes(bytes);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable byte[] bytes) {
        return loadBytes(bytes);
    }

    @NonNull
    @CheckResult
    public GlideRequest<Drawable> loadObject(@Nullable Object model) {
        // Catch-all for model types without a dedicated overload; the result is still a Drawable
        // request.
        return (GlideRequest<Drawable>) super.b(model);
    }

    @NonNull
    @Override
    @CheckResult
    public Object a(@Nullable Object model) {
        return loadObject(model);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder b(@Nullable Object model) {
        return loadObject(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.m();
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder m() {
        return asFile();
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> downloadFromObject(@Nullable Object model) {
        // Returns a File request for the model, not a decoded image.
        return (GlideRequest<File>) super.c(model);
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder c(@Nullable Object model) {
        return downloadFromObject(model);
    }

    @NonNull
    @CheckResult
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.n();
    }

    @NonNull
    @Override
    @CheckResult
    public RequestBuilder n() {
        return downloadOnly();
    }

    @NonNull
    public synchronized GlideRequestManager applyRequestOptions(@NonNull RequestOptions options) {
        return (GlideRequestManager) super.b(options);
    }

    @NonNull
    @Override
    public RequestManager b(@NonNull RequestOptions options) {
        return applyRequestOptions(options);
    }

    @NonNull
    public synchronized GlideRequestManager mergeRequestOptions(@NonNull RequestOptions options) {
        return (GlideRequestManager) super.c(options);
    }

    @NonNull
    @Override
    public RequestManager c(@NonNull RequestOptions options) {
        return mergeRequestOptions(options);
    }

    @NonNull
    public GlideRequestManager addRequestListener(RequestListener<Object> listener) {
        return (GlideRequestManager) super.a(listener);
    }

    @NonNull
    @Override
    public RequestManager a(RequestListener listener) {
        return addRequestListener(listener);
    }

    @Override
    protected void a(@NonNull RequestOptions options) {
        if (options instanceof GlideOptions) {
            super.a(options);
        } else {
            super.a(new GlideOptions().a(options));
        }
    }
}
