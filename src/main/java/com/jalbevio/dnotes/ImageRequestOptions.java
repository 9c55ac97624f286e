/*
 * Glide request options subclass whose option methods hand back ImageRequestOptions, so a chain of
 * option calls keeps the custom type. Each builder step exists twice: a final method with a custom
 * name that calls the superclass version and casts the result, and an override of the superclass
 * method that only forwards to it. Only the custom methods call super, so a call made through a
 * plain RequestOptions reference lands in the same code without recursing. The casts rely on the
 * superclass returning this object or a copy made through clone, which is routed back here.
 */
package com.jalbevio.dnotes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class ImageRequestOptions extends RequestOptions implements Cloneable {


  /* ********** RequestOptions CUSTOM ********** */

  public final ImageRequestOptions withRequestOptions(RequestOptions other) {
    // Merges the settings of other onto these options; ImageRequestManager and TypedRequestBuilder
    // use it to turn plain options into this type.
    return ((ImageRequestOptions) super.apply(other));
  }

  /**
   * The generic key and value let the compiler check the value type against the option; the raw
   * override of set reaches this method through an unchecked call.
   */
  public final <T> ImageRequestOptions withOption(Option<T> key, T value) {
    return ((ImageRequestOptions) super.set(key, value));
  }

  public final ImageRequestOptions withSignature(Key signature) {
    return ((ImageRequestOptions) super.signature(signature));
  }

  public final ImageRequestOptions withResourceType(Class<?> resourceClass) {
    return ((ImageRequestOptions) super.decode(resourceClass));
  }

  public final ImageRequestOptions copyOptions() {
    // Copying goes through the superclass clone, and the cast assumes that copy keeps this runtime
    // class.
    return ((ImageRequestOptions) super.clone());
  }

  public final ImageRequestOptions withSizeMultiplier(float sizeMultiplier) {
    return ((ImageRequestOptions) super.sizeMultiplier(sizeMultiplier));
  }

  public final ImageRequestOptions withPriority(Priority priority) {
    return ((ImageRequestOptions) super.priority(priority));
  }

  public final ImageRequestOptions withSkipMemoryCache(boolean skip) {
    return ((ImageRequestOptions) super.skipMemoryCache(skip));
  }

  public final ImageRequestOptions withOnlyRetrieveFromCache(boolean flag) {
    return ((ImageRequestOptions) super.onlyRetrieveFromCache(flag));
  }

  public final ImageRequestOptions withDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return ((ImageRequestOptions) super.diskCacheStrategy(diskCacheStrategy));
  }

  public final ImageRequestOptions withPlaceholderRes(int resourceId) {
    return ((ImageRequestOptions) super.placeholder(resourceId));
  }

  public final ImageRequestOptions withPlaceholderDrawable(Drawable drawable) {
    return ((ImageRequestOptions) super.placeholder(drawable));
  }

  public final ImageRequestOptions withTransformation(Transformation<Bitmap> transformation) {
    return ((ImageRequestOptions) super.transform(transformation));
  }

  public final ImageRequestOptions withDownsample(DownsampleStrategy downsampleStrategy) {
    return ((ImageRequestOptions) super.downsample(downsampleStrategy));
  }

  /**
   * Width and height go straight to Glide's override, which fixes the loaded size instead of
   * taking the target view's size.
   */
  public final ImageRequestOptions withOverrideSize(int overrideWidth, int overrideHeight) {
    return ((ImageRequestOptions) super.override(overrideWidth, overrideHeight));
  }

  public final ImageRequestOptions lockOptions() {
    return ((ImageRequestOptions) super.lock());
  }

  public final ImageRequestOptions centerCropOptions() {
    return ((ImageRequestOptions) super.centerCrop());
  }

  public final ImageRequestOptions fitCenterOptions() {
    return ((ImageRequestOptions) super.fitCenter());
  }

  public final ImageRequestOptions circleCropOptions() {
    return ((ImageRequestOptions) super.circleCrop());
  }

  public final ImageRequestOptions optionalCenterCropOptions() {
    return ((ImageRequestOptions) super.optionalCenterCrop());
  }

  public final ImageRequestOptions optionalFitCenterOptions() {
    return ((ImageRequestOptions) super.optionalFitCenter());
  }


  /* ********** RequestOptions OVERRIDES ********** */

  @Override
  public RequestOptions clone() {
    // Copies of these options stay ImageRequestOptions, which the casts above depend on.
    return copyOptions();
  }

  /**
   * The overrides from here on only forward their calls, so any change in behaviour belongs in the
   * custom methods; pointing a custom method at its own override instead of super would recurse
   * forever.
   */
  @Override
  public RequestOptions sizeMultiplier(float sizeMultiplier) {
    return withSizeMultiplier(sizeMultiplier);
  }

  @Override
  public RequestOptions placeholder(int resourceId) {
    return withPlaceholderRes(resourceId);
  }

  @Override
  public RequestOptions override(int overrideWidth, int overrideHeight) {
    return withOverrideSize(overrideWidth, overrideHeight);
  }

  @Override
  public RequestOptions placeholder(Drawable drawable) {
    return withPlaceholderDrawable(drawable);
  }

  @Override
  public RequestOptions apply(RequestOptions other) {
    return withRequestOptions(other);
  }

  @Override
  public RequestOptions priority(Priority priority) {
    return withPriority(priority);
  }

  @Override
  public RequestOptions downsample(DownsampleStrategy downsampleStrategy) {
    return withDownsample(downsampleStrategy);
  }

  /**
   * The raw Option and Object come from the overridden signature, so the value's type is not
   * checked here.
   */
  @Override
  public RequestOptions set(Option key, Object value) {
    return withOption(key, value);
  }

  @Override
  public RequestOptions transform(Transformation transformation) {
    // The raw Transformation is passed on as a Bitmap transformation without a check.
    return withTransformation(transformation);
  }

  @Override
  public RequestOptions onlyRetrieveFromCache(boolean flag) {
    return withOnlyRetrieveFromCache(flag);
  }

  @Override
  public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return withDiskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public RequestOptions signature(Key signature) {
    return withSignature(signature);
  }

  @Override
  public RequestOptions decode(Class resourceClass) {
    return withResourceType(resourceClass);
  }

  @Override
  public RequestOptions skipMemoryCache(boolean skip) {
    return withSkipMemoryCache(skip);
  }

  @Override
  public RequestOptions lock() {
    return lockOptions();
  }

  @Override
  public RequestOptions centerCrop() {
    return centerCropOptions();
  }

  @Override
  public RequestOptions fitCenter() {
    return fitCenterOptions();
  }

  @Override
  public RequestOptions circleCrop() {
    return circleCropOptions();
  }

  @Override
  public RequestOptions optionalCenterCrop() {
    return optionalCenterCropOptions();
  }

  @Override
  public RequestOptions optionalFitCenter() {
    return optionalFitCenterOptions();
  }


}
