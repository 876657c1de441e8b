/*
 * Narrows the return type of the builder calls overridden here, so chained calls keep the app's
 * own request builder type. Each override passes its arguments to the same superclass method and
 * casts the result. The superclass does the work, and this class keeps no state of its own. Each
 * cast holds only while the superclass hands back an object whose runtime class is this one; any
 * other result raises a ClassCastException at the cast. Type arguments are erased, so at runtime
 * only the raw class is checked, never TranscodeType.
 */
package app.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.e0_2;
import c.j_2;
import c.m0_2;
import c.o0_2;
import c.s0_2;
import c.u_2;
import c.v_2;

import c4.m_2;

import com.bumptech.glide.Glide;
import app.glide.RequestBuilder;
import app.glide.RequestManager;
import com.bumptech.glide.l_2;

import java.io.File;
import java.net.URL;

import n4.p_2;

import w4.a_2;

/**
 * Both constructors only forward to the superclass, so any fields a builder carries live there.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * The request manager's factory method u calls this to make a fresh builder for the given
     * result class.
     */
    public AppRequestBuilder(@m0_2 Glide glide, @m0_2 RequestManager requestManager, @m0_2 Class<TranscodeType> transcodeClass, @m0_2 Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * u1 uses this to rebuild the current builder under the File result class; what is taken from
     * other is decided by the superclass.
     */
    public AppRequestBuilder(@m0_2 Class<TranscodeType> transcodeClass, @m0_2 RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    // Copies this request as a File request and applies the library's download-only options.
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<File> u1() {
        // c is applied to the newly constructed builder, not to this one, so this builder keeps
        // its own TranscodeType.
        return new AppRequestBuilder<File>(File.class, this).c(RequestBuilder.V0);
    }


    /**
     * Listener setter; like every method below, the returned object goes through the same class
     * cast before chaining continues.
     */
    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> F1(@o0_2 w4.g_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.F1(requestListener);
    }

    /**
     * The overloads from l down to e each take one kind of source: bitmap, drawable, Uri, file,
     * resource id, any object, string, URL or byte array. None of them changes TranscodeType,
     * because the result type is fixed before the source is chosen.
     */
    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> l(@o0_2 Bitmap bitmap) {
        return (AppRequestBuilder<TranscodeType>) super.l(bitmap);
    }

    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> g(@o0_2 Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.g(drawable);
    }

    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> d(@o0_2 Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.d(uri);
    }

    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> b(@o0_2 File file) {
        return (AppRequestBuilder<TranscodeType>) super.b(file);
    }

    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> q(@o0_2 @s0_2 @u_2 Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.q(resourceId);
    }

    @Override
    @SuppressWarnings("unchecked")
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> p(@o0_2 Object model) {
        return (AppRequestBuilder<TranscodeType>) super.p(model);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> r(@o0_2 String string) {
        return (AppRequestBuilder<TranscodeType>) super.r(string);
    }

    /**
     * The deprecation mark is kept on the override, so callers going through this subtype are
     * still warned.
     */
    @Override
    @Deprecated
    @j_2
    public AppRequestBuilder<TranscodeType> a(@o0_2 URL url) {
        return (AppRequestBuilder<TranscodeType>) super.a(url);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> e(@o0_2 byte[] model) {
        return (AppRequestBuilder<TranscodeType>) super.e(model);
    }

    /**
     * The settings methods from w0 on change request options rather than the source; each still
     * returns this narrowed type for further chaining.
     */
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> w0(boolean isAppIconSafe) {
        return (AppRequestBuilder<TranscodeType>) super.w0(isAppIconSafe);
    }


    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> x0() {
        return (AppRequestBuilder<TranscodeType>) super.x0();
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> y0() {
        return (AppRequestBuilder<TranscodeType>) super.y0();
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> A0() {
        return (AppRequestBuilder<TranscodeType>) super.A0();
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> B0() {
        return (AppRequestBuilder<TranscodeType>) super.B0();
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> F0(@m0_2 m_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.F0(transformation);
    }

    /**
     * Y ties the transformation to the resource class passed with it, so pairing a class with a
     * transformation for another type fails at compile time.
     */
    @Override
    @m0_2
    @j_2
    public <Y> AppRequestBuilder<TranscodeType> G0(@m0_2 Class<Y> resourceClass, @m0_2 m_2<Y> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.G0(resourceClass, transformation);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> I0(int value) {
        return (AppRequestBuilder<TranscodeType>) super.I0(value);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> J0(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.J0(width, height);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> K0(@u_2 int drawableRes) {
        return (AppRequestBuilder<TranscodeType>) super.K0(drawableRes);
    }


    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> L0(@o0_2 Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.L0(drawable);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> M0(@m0_2 com.bumptech.glide.h_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.M0(priority);
    }

    /**
     * Y links the option key to its value type, so a value of the wrong type does not compile.
     */
    @Override
    @m0_2
    @j_2
    public <Y> AppRequestBuilder<TranscodeType> R0(@m0_2 c4.h_2<Y> option, @m0_2 Y value) {
        return (AppRequestBuilder<TranscodeType>) super.R0(option, value);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> S0(@m0_2 c4.f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.S0(key);
    }

    /**
     * The 0 to 1 range is only declared by the annotation; this method passes any float, including
     * values outside it, straight to the superclass.
     */
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> U0(@v_2(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.U0(sizeMultiplier);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> V0(boolean useUnlimitedSourceGeneratorsPool) {
        return (AppRequestBuilder<TranscodeType>) super.V0(useUnlimitedSourceGeneratorsPool);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> X0(@o0_2 Resources.Theme theme) {
        return (AppRequestBuilder<TranscodeType>) super.X0(theme);
    }

    /**
     * Unlike U0, this float carries no range annotation, so whatever bounds apply are left to the
     * superclass.
     */
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> Y1(float thumbSizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.Y1(thumbSizeMultiplier);
    }

    @m0_2
    @j_2
    @Override
    public AppRequestBuilder<TranscodeType> k1(@o0_2 w4.g_2<TranscodeType> requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.k1(requestListener);
    }

    /**
     * The thumbnail builder must share this TranscodeType; the generic check stops a request for
     * another result type from being attached.
     */
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> a2(@o0_2 RequestBuilder<TranscodeType> thumbRequest) {
        return (AppRequestBuilder<TranscodeType>) super.a2(thumbRequest);
    }

    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> c(@m0_2 a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.c(requestOptions);
    }

    @Override
    @m0_2
    @SafeVarargs
    @SuppressWarnings("varargs")
    @j_2
    public final AppRequestBuilder<TranscodeType> b2(@o0_2 RequestBuilder<TranscodeType>... requests) {
        return (AppRequestBuilder<TranscodeType>) super.b2(requests);
    }

    /**
     * The value is declared non-negative by annotation only; nothing here checks it before
     * forwarding.
     */
    @Override
    @m0_2
    @j_2
    public AppRequestBuilder<TranscodeType> Y0(@e0_2(from = 0L) int value) {
        return (AppRequestBuilder<TranscodeType>) super.Y0(value);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> i() {
        return (AppRequestBuilder<TranscodeType>) super.i();
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> a1(@m0_2 m_2<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a1(transformation);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> j() {
        return (AppRequestBuilder<TranscodeType>) super.j();
    }

    @m0_2
    @Override
    @j_2
    public <Y> AppRequestBuilder<TranscodeType> c1(@m0_2 Class<Y> resourceClass, @m0_2 m_2<Y> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.c1(resourceClass, transformation);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> m() {
        return (AppRequestBuilder<TranscodeType>) super.m();
    }

    /**
     * g1 and h1 both take a varargs array of bitmap transformations and hand the whole array to
     * the superclass; h1 keeps its deprecation mark.
     */
    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> g1(@m0_2 m_2<Bitmap>... transformation) {
        return (AppRequestBuilder<TranscodeType>) super.g1(transformation);
    }

    @m0_2
    @Override
    @Deprecated
    @j_2
    public AppRequestBuilder<TranscodeType> h1(@m0_2 m_2<Bitmap>... transformations) {
        return (AppRequestBuilder<TranscodeType>) super.h1(transformations);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> s(@m0_2 Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.s(resourceClass);
    }

    /**
     * Because of ? super TranscodeType, transition options written for a supertype of the result
     * can be passed. For example, options typed for Object are accepted on a Drawable request.
     */
    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> c2(@m0_2 l_2<?, ? super TranscodeType> transitionOptions) {
        return (AppRequestBuilder<TranscodeType>) super.c2(transitionOptions);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> t() {
        return (AppRequestBuilder<TranscodeType>) super.t();
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> i1(boolean isRequired) {
        return (AppRequestBuilder<TranscodeType>) super.i1(isRequired);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> u(@m0_2 f4.j_2 strategy) {
        return (AppRequestBuilder<TranscodeType>) super.u(strategy);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> j1(boolean onlyRetrieveFromCache) {
        return (AppRequestBuilder<TranscodeType>) super.j1(onlyRetrieveFromCache);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> v() {
        return (AppRequestBuilder<TranscodeType>) super.v();
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> w() {
        return (AppRequestBuilder<TranscodeType>) super.w();
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> x(@m0_2 p_2 compressor) {
        return (AppRequestBuilder<TranscodeType>) super.x(compressor);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> y(@m0_2 Bitmap.CompressFormat format) {
        return (AppRequestBuilder<TranscodeType>) super.y(format);
    }

    /**
     * The 0 to 100 quality range is only declared; a value such as 150 reaches the superclass
     * unchanged.
     */
    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> z(@e0_2(from = 0L, to = 100L) int quality) {
        return (AppRequestBuilder<TranscodeType>) super.z(quality);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> A(@u_2 int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.A(resourceId);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> B(@o0_2 Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.B(drawable);
    }

    /**
     * This override carries no j_2 mark, unlike its neighbours, but forwards and casts in the same
     * way.
     */
    @m0_2
    @Override
    public AppRequestBuilder<TranscodeType> t1(@o0_2 RequestBuilder<TranscodeType> thumbnailRequest) {
        return (AppRequestBuilder<TranscodeType>) super.t1(thumbnailRequest);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> C(@u_2 int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.C(resourceId);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> D(@o0_2 Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.D(drawable);
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> F() {
        return (AppRequestBuilder<TranscodeType>) super.F();
    }

    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> G(@m0_2 c4.b_2 decodeFormat) {
        return (AppRequestBuilder<TranscodeType>) super.G(decodeFormat);
    }

    /**
     * The long parameter is declared non-negative by annotation only, and it is passed on
     * unchanged.
     */
    @m0_2
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> H(@e0_2(from = 0L) long frameTimeMicros) {
        return (AppRequestBuilder<TranscodeType>) super.H(frameTimeMicros);
    }

    /**
     * The cast holds on the class only if the superclass copy keeps the runtime class, as
     * Object.clone does. The TranscodeType argument itself is unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    @j_2
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
