/*
 * Hands out the app's own builder type for the request methods overridden here, and keeps stored
 * default options in the app's own options type. The factory u is the only place a builder is
 * constructed in this class. The other builder methods call the superclass and cast, so those
 * casts succeed only when the superclass path ends in that factory. Methods that return the
 * manager are narrowed the same way, so chained calls stay on this type.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.j_2;
import c.m0_2;
import c.o0_2;
import c.s0_2;
import c.u_2;

import com.bumptech.glide.Glide;
import app.glide.RequestManager;

import java.io.File;
import java.net.URL;

import t4.n_2;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(@m0_2 Glide glide, @m0_2 t4.h_2 lifecycle, @m0_2 n_2 treeNode, @m0_2 Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    // Options not already of the app's own type are wrapped in it before being stored.
    @Override
    public void Y(@m0_2 w4.h_2 target) {
        // The instanceof test leaves options already of the app type as they are, so they are
        // never wrapped twice; any other options are applied onto a fresh AppRequestOptions
        // through c.
        if (target instanceof AppRequestOptions) {
            super.Y(target);
        } else {
            super.Y(new AppRequestOptions().c(target));
        }
    }

    /**
     * The cast assumes the superclass returns this manager for chaining.
     */
    @m0_2
    @Override
    public AppRequestManager s(w4.g_2<Object> requestListener) {
        return (AppRequestManager) super.s(requestListener);
    }

    /**
     * Java does not inherit synchronized on overrides, so it is repeated here to hold this
     * manager's lock while the superclass runs; W below does the same.
     */
    @m0_2
    @Override
    public synchronized AppRequestManager t(@m0_2 w4.h_2 target) {
        return (AppRequestManager) super.t(target);
    }

    @m0_2
    @j_2
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> u(@m0_2 Class<ResourceType> resourceClass) {
        // A new builder is made on each call, receiving the inherited a and b unchanged along with
        // this manager and the requested class.
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Bitmap> v() {
        return (AppRequestBuilder<Bitmap>) super.v();
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> w() {
        return (AppRequestBuilder<Drawable>) super.w();
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<File> x() {
        return (AppRequestBuilder<File>) super.x();
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<r4.c_2> y() {
        return (AppRequestBuilder<r4.c_2>) super.y();
    }

    /**
     * Unlike p, this overload with an Object model yields a File builder rather than a Drawable
     * one.
     */
    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<File> B(@o0_2 Object model) {
        return (AppRequestBuilder<File>) super.B(model);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<File> C() {
        return (AppRequestBuilder<File>) super.C();
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> l(@o0_2 Bitmap bitmap) {
        return (AppRequestBuilder<Drawable>) super.l(bitmap);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> g(@o0_2 Drawable drawable) {
        return (AppRequestBuilder<Drawable>) super.g(drawable);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> d(@o0_2 Uri uri) {
        return (AppRequestBuilder<Drawable>) super.d(uri);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> b(@o0_2 File file) {
        return (AppRequestBuilder<Drawable>) super.b(file);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> q(@o0_2 @s0_2 @u_2 Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.q(resourceId);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> p(@o0_2 Object model) {
        return (AppRequestBuilder<Drawable>) super.p(model);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> r(@o0_2 String string) {
        return (AppRequestBuilder<Drawable>) super.r(string);
    }

    /**
     * Keeps the deprecation mark so callers of the narrowed type are still warned.
     */
    @j_2
    @Override
    @Deprecated
    public AppRequestBuilder<Drawable> a(@o0_2 URL url) {
        return (AppRequestBuilder<Drawable>) super.a(url);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<Drawable> e(@o0_2 byte[] model) {
        return (AppRequestBuilder<Drawable>) super.e(model);
    }

    @m0_2
    @Override
    public synchronized AppRequestManager W(@m0_2 w4.h_2 target) {
        return (AppRequestManager) super.W(target);
    }
}
