package com.jalbevio.dnotes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed layer over RequestOptions. Each with* method calls the superclass version and casts the
 * result back, and each override further down routes to its with* method. A chain started on this
 * type therefore keeps returning ImageRequestOptions.
 */
public final class ImageRequestOptions extends RequestOptions implements Cloneable {


  /* ********** RequestOptions CUSTOM ********** */

  public final ImageRequestOptions withRequestOptions(RequestOptions other) {
    // The wrappers must call super. Calling the overridden method on this would land back in the
    // wrapper and recurse without end. Each cast holds only while the superclass returns this
    // object or an ImageRequestOptions copy of it.
    return ((ImageRequestOptions) super.apply(other));
  }

  public final <T> ImageRequestOptions withOption(Option<T> key, T value) {
    return ((ImageRequestOptions) super.a(key, value));
  }

  public final ImageRequestOptions withTransformationOption(g transformation) {
    return ((ImageRequestOptions) super.b(transformation));
  }

  public final ImageRequestOptions withResourceType(Class<?> resourceClass) {
    return ((ImageRequestOptions) super.b(resourceClass));
  }

  public final ImageRequestOptions copyOptions() {
    return ((ImageRequestOptions) super.a());
  }

  public final ImageRequestOptions withSizeMultiplier(float sizeMultiplier) {
    return ((ImageRequestOptions) super.a(sizeMultiplier));
  }

  public final ImageRequestOptions withPriority(Priority priority) {
    return ((ImageRequestOptions) super.a(priority));
  }

  public final ImageRequestOptions withCacheFlag(boolean useCache) {
    return ((ImageRequestOptions) super.b(useCache));
  }

  public final ImageRequestOptions withFlag(boolean result) {
    return ((ImageRequestOptions) super.a(result));
  }

  public final ImageRequestOptions withDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return ((ImageRequestOptions) super.b(diskCacheStrategy));
  }

  public final ImageRequestOptions withPlaceholderRes(int resourceId) {
    return ((ImageRequestOptions) super.a(resourceId));
  }

  public final ImageRequestOptions withPlaceholderDrawable(Drawable drawable) {
    return ((ImageRequestOptions) super.a(drawable));
  }

  public final ImageRequestOptions withTransformation(Transformation<Bitmap> transformation) {
    return ((ImageRequestOptions) super.a(transformation));
  }

  public final ImageRequestOptions withDownsample(DownsampleStrategy downsampleStrategy) {
    return ((ImageRequestOptions) super.a(downsampleStrategy));
  }

  public final ImageRequestOptions withOverrideSize(int overrideWidth, int overrideHeight) {
    return ((ImageRequestOptions) super.a(overrideWidth, overrideHeight));
  }

  public final ImageRequestOptions lockOptions() {
    return ((ImageRequestOptions) super.d());
  }

  public final ImageRequestOptions centerCropOptions() {
    return ((ImageRequestOptions) super.e());
  }

  public final ImageRequestOptions fitCenterOptions() {
    return ((ImageRequestOptions) super.f());
  }

  public final ImageRequestOptions circleCropOptions() {
    return ((ImageRequestOptions) super.g());
  }

  public final ImageRequestOptions optionalCenterCropOptions() {
    return ((ImageRequestOptions) super.h());
  }

  public final ImageRequestOptions optionalFitCenterOptions() {
    return ((ImageRequestOptions) super.i());
  }

  /**
   * Cloning goes through copyOptions, so a copy of this object is returned as an
   * ImageRequestOptions.
   */
  @Override
  public Object clone() {
    return copyOptions();
  }


  /* ********** RequestOptions OVERRIDES ********** */

  @Override
  public RequestOptions a() {
    // Superclass entry points forward to the typed wrappers. Callers holding a plain
    // RequestOptions reference still get an ImageRequestOptions back.
    return copyOptions();
  }

  @Override
  public RequestOptions a(float sizeMultiplier) {
    return withSizeMultiplier(sizeMultiplier);
  }

  @Override
  public RequestOptions a(int resourceId) {
    return withPlaceholderRes(resourceId);
  }

  @Override
  public RequestOptions a(int overrideWidth, int overrideHeight) {
    return withOverrideSize(overrideWidth, overrideHeight);
  }

  @Override
  public RequestOptions a(Drawable drawable) {
    return withPlaceholderDrawable(drawable);
  }

  @Override
  public RequestOptions apply(RequestOptions other) {
    return withRequestOptions(other);
  }

  @Override
  public RequestOptions a(Priority priority) {
    return withPriority(priority);
  }

  @Override
  public RequestOptions a(DownsampleStrategy downsampleStrategy) {
    return withDownsample(downsampleStrategy);
  }

  @Override
  public RequestOptions a(Option key, Object value) {
    // The raw Option and Object here skip the generic check in withOption. A value of the wrong
    // type for the key is not rejected at compile time.
    return withOption(key, value);
  }

  @Override
  public RequestOptions a(Transformation transformation) {
    // A raw Transformation is forwarded to a Transformation<Bitmap> parameter unchecked. Other
    // resource types are not rejected here.
    return withTransformation(transformation);
  }

  @Override
  public RequestOptions a(boolean result) {
    return withFlag(result);
  }

  @Override
  public RequestOptions b(DiskCacheStrategy diskCacheStrategy) {
    return withDiskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public RequestOptions b(g transformation) {
    return withTransformationOption(transformation);
  }

  @Override
  public RequestOptions b(Class resourceClass) {
    return withResourceType(resourceClass);
  }

  @Override
  public RequestOptions b(boolean useCache) {
    return withCacheFlag(useCache);
  }

  @Override
  public RequestOptions d() {
    return lockOptions();
  }

  @Override
  public RequestOptions e() {
    return centerCropOptions();
  }

  @Override
  public RequestOptions f() {
    return fitCenterOptions();
  }

  @Override
  public RequestOptions g() {
    return circleCropOptions();
  }

  @Override
  public RequestOptions h() {
    return optionalCenterCropOptions();
  }

  @Override
  public RequestOptions i() {
    return optionalFitCenterOptions();
  }


}
