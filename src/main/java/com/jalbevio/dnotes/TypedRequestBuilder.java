/*
 * Glide request builder whose methods return TypedRequestBuilder, so a chain of load, listener and
 * option calls keeps the custom type. The setters for signature, placeholders and centre crop
 * first make sure the options hold an ImageRequestOptions, then write the builder's requestOptions
 * field directly. The other typed methods call the superclass and cast its result. Overrides of
 * listener, load, apply and clone forward to the typed variants, so calls made through a plain
 * RequestBuilder reference reach the same code.
 */
package com.jalbevio.dnotes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class TypedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private: in the code here, only ImageRequestManager.asType creates these builders.
     */
    TypedRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /* ********** CUSTOM ********** */
    public TypedRequestBuilder<TranscodeType> setSignature(Key signature) {
        // Same pattern in each setter below. Reuse getMutableOptions() when it is already an
        // ImageRequestOptions, otherwise build one from requestOptions. Apply the single change,
        // store it back in requestOptions and return this for chaining.
        ImageRequestOptions options;
        if (getMutableOptions() instanceof ImageRequestOptions) {
            options = (ImageRequestOptions) getMutableOptions();
        } else {
            options = new ImageRequestOptions();
            // Copying the current settings first means options applied earlier survive the switch
            // to the custom type.
            options = options.withRequestOptions(requestOptions);
        }

        // The result replaces requestOptions, so later setters see this change.
        requestOptions = options.withSignature(signature);
        return this;
    }

    public TypedRequestBuilder<TranscodeType> setPlaceholderRes(int resourceId) {
        ImageRequestOptions options;
        if (getMutableOptions() instanceof ImageRequestOptions) {
            options = (ImageRequestOptions) getMutableOptions();
        } else {
            options = new ImageRequestOptions();
            options = options.withRequestOptions(requestOptions);
        }

        requestOptions = options.withPlaceholderRes(resourceId);
        return this;
    }

    public TypedRequestBuilder<TranscodeType> setPlaceholderDrawable(Drawable drawable) {
        ImageRequestOptions options;
        if (getMutableOptions() instanceof ImageRequestOptions) {
            options = (ImageRequestOptions) getMutableOptions();
        } else {
            options = new ImageRequestOptions();
            options = options.withRequestOptions(requestOptions);
        }

        requestOptions = options.withPlaceholderDrawable(drawable);
        return this;
    }

    public TypedRequestBuilder<TranscodeType> centerCrop() {
        ImageRequestOptions options;
        if (getMutableOptions() instanceof ImageRequestOptions) {
            options = (ImageRequestOptions) getMutableOptions();
        } else {
            options = new ImageRequestOptions();
            options = options.withRequestOptions(requestOptions);
        }

        requestOptions = options.centerCropOptions();
        return this;
    }

    public TypedRequestBuilder<TranscodeType> loadUri(Uri uri) {
        // The typed load and listener methods cast the superclass result and rely on it returning
        // this builder.
        return (TypedRequestBuilder<TranscodeType>) super.load(uri);
    }

    public TypedRequestBuilder<TranscodeType> setListener(RequestListener<TranscodeType> requestListener) {
        return (TypedRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    public TypedRequestBuilder<TranscodeType> setOptions(RequestOptions requestOptions) {
        // Merges the given options into the builder's own through the superclass apply.
        return (TypedRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public TypedRequestBuilder<TranscodeType> loadModel(Object model) {
        // load(Object) accepts any model, such as a Uri, String or File, and keeps the typed
        // builder.
        return (TypedRequestBuilder<TranscodeType>) super.load(model);
    }

    public TypedRequestBuilder<TranscodeType> loadString(String string) {
        return (TypedRequestBuilder<TranscodeType>) super.load(string);
    }

    public TypedRequestBuilder<TranscodeType> cloneRequest() {
        // clone() routes here, so every copy keeps the typed builder.
        return (TypedRequestBuilder<TranscodeType>) super.clone();
    }


    /**
     * The raw listener type comes from the overridden signature, so passing it to the typed setter
     * is unchecked.
     */
    @Override
    public RequestBuilder listener(RequestListener requestListener) {
        return setListener(requestListener);
    }

    @Override
    public RequestBuilder load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    @Override
    public RequestBuilder clone() {
        return cloneRequest();
    }


    /**
     * The overrides only pass calls on, so changes belong in the typed methods, which must keep
     * calling super to avoid recursion.
     */
    @Override
    public RequestBuilder apply(RequestOptions requestOptions) {
        return setOptions(requestOptions);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadModel(model);
    }
}
