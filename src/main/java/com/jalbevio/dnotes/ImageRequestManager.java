/*
 * Glide request manager that keeps the app's image requests in its own types: stored options
 * become ImageRequestOptions and builders come from asType as TypedRequestBuilder. Each Glide
 * entry point it overrides forwards to a typed variant that calls the superclass, and the
 * superclass in turn creates its builders through the overridden as(Class).
 */
package com.jalbevio.dnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle,
                               RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }


    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // A plain RequestOptions is copied onto a fresh ImageRequestOptions through apply, so the
        // stored options are always the custom type.
        if (! (requestOptions instanceof ImageRequestOptions)) {
            requestOptions = new ImageRequestOptions().withRequestOptions(requestOptions);
        }
        super.setRequestOptions(requestOptions);
    }

    @Override
    public RequestBuilder as(Class resourceType) {
        return asType(resourceType);
    }


    /* ********** CUSTOM ********** */
    public <ResourceType> TypedRequestBuilder<ResourceType> asType(Class<ResourceType> resourceType) {
        // Builds the request with this manager and its inherited glide and context fields.
        return new TypedRequestBuilder<>(glide, this, resourceType, context);
    }

    @Override
    public RequestBuilder asBitmap() {
        return bitmapRequest();
    }

    @Override
    public RequestBuilder asDrawable() {
        return drawableRequest();
    }

    public TypedRequestBuilder<Bitmap> bitmapRequest() {
        // This cast, and the ones in drawableRequest and the loaders, hold only when the
        // superclass creates its builder through the overridden as(Class) above.
        return (TypedRequestBuilder<Bitmap>) super.asBitmap();
    }

    public TypedRequestBuilder<Drawable> drawableRequest() {
        return (TypedRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public RequestBuilder load(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    public TypedRequestBuilder<Drawable> loadUri(Uri uri) {
        return (TypedRequestBuilder<Drawable>) super.load(uri);
    }

    public TypedRequestBuilder<Drawable> loadString(String string) {
        return (TypedRequestBuilder<Drawable>) super.load(string);
    }

}
