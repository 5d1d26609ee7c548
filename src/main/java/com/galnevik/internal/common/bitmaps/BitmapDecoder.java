/*
 * Decodes image streams into Bitmaps for Universal Image Loader, either for the loader or directly
 * from a URL. decode(info) takes a stream from the downloader set by withLoader, or else from the
 * base class, and makes sure it is buffered. The private decode then marks the stream and reads
 * the image bounds, plus EXIF orientation when asked. It rewinds the stream, or reopens it if
 * rewinding fails. prepareDecodingOptions then chooses the sampling, the density scaling and
 * possibly a pooled target bitmap before the real decode, and the result is finally rotated or
 * flipped through BitmapHolder's native calls. A shared instance comes from getInstance.
 */
package com.galnevik.internal.common.bitmaps;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.support.annotation.NonNull;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.annotations.NotNull;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.png.PngDirectory;
import com.glidebitmappool.GlideBitmapPool;
import com.glidebitmappool.internal.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;
import com.galnevik.internal.common.BitmapHolder;
import com.galnevik.internal.common.BuffersPool;
import com.galnevik.internal.common.MimeTypes;
import com.galnevik.internal.common.java.BufferedInputStream;
import com.galnevik.internal.common.java.MarkableInputStream;

import java.io.IOException;
import java.io.InputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class BitmapDecoder extends BaseImageDecoder
{
    private static final String TAG = BitmapDecoder.class.getSimpleName();
    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static BitmapDecoder sSingleton = null;
    /**
     * Set by withLoader under the instance lock; the volatile field lets getImageStream and the
     * URL overloads see it without locking.
     */
    private volatile ImageDownloader mDownloader = null;

    public BitmapDecoder()
    {
        // Passes false as the base decoder's logging flag.
        super(false);
    }

    private static long getMaxBitmapHeap() {
        // Heap headroom, taken as the maximum heap minus the heap already reserved; with 256 MB
        // max and 100 MB total it gives 156 MB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
    }

    @Override
    public final Bitmap decode(ImageDecodingInfo info) throws IOException {
        InputStream inputStream = getImageStream(info);
        if (inputStream == null) {
            L.e("No stream for image [%s]", info.getImageKey());
            return null;
        }
        // Streams that are not already the project's BufferedInputStream are wrapped in one before
        // marking and decoding.
        if (!(inputStream instanceof BufferedInputStream)) {
            inputStream = new BufferedInputStream(inputStream);
        }
        return decode(inputStream, info);
    }
    /**
     * NONE scale type and no target size: prepareDecodingOptions only samples down far enough to
     * fit the heap headroom, and returns before any target-size scaling.
     */
    public final Bitmap decode(@NonNull String url, Bitmap.Config color, boolean considerExif)
            throws IOException
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        DisplayImageOptions options = builder
                .imageScaleType(ImageScaleType.NONE)
                .considerExifParams(considerExif)
                .bitmapConfig(color)
                .build();

        // Key and cache key are empty, and target size and view scale type are null.
        ImageDecodingInfo info = new ImageDecodingInfo("", url, "", null, null, this.mDownloader, options);
        return decode(info);
    }
    /**
     * IN_SAMPLE_INT with a target size makes prepareDecodingOptions sample toward that size, add
     * density scaling and try a pooled bitmap.
     */
    public final Bitmap decode(@NonNull String url, Bitmap.Config color, boolean considerExif, int requiredWidth, int requiredHeight)
            throws IOException
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        DisplayImageOptions options = builder
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(considerExif)
                .bitmapConfig(color)
                .build();

        ImageSize imageSize = new ImageSize(requiredWidth, requiredHeight);
        ImageDecodingInfo info = new ImageDecodingInfo("", url, "", imageSize, null, this.mDownloader, options);
        return decode(info);
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Bitmap decode(@NonNull InputStream origin, @NonNull ImageDecodingInfo info) throws IOException
    {
        Bitmap decodedBitmap;
        ExifInfo exif = null;
        // Step 1 fills outWidth and outHeight in this same options object, and step 2 reads them
        // and hands it to BitmapFactory.
        final BitmapFactory.Options decodingOptions = info.getDecodingOptions();
        boolean considerExif = info.shouldConsiderExifParams();
        ImageScaleType imageScaleType = info.getImageScaleType();
        ViewScaleType viewScaleType = info.getViewScaleType();
        ImageSize targetSize = info.getTargetSize();


        MarkableInputStream markableStream =
                new MarkableInputStream(origin);
        try {
            // Marking the start lets step 2 read the stream again after step 1 has consumed it.
            markableStream.setMark();
            // step 1: decode dimens (into decodingOptions)
            try {
                // A non-null result comes only when EXIF is considered and the image is a JPEG.
                exif = detectSizeExif(decodingOptions, markableStream, considerExif);
            }
            catch(MetadataException me) {
                // Metadata failures are rethrown as IOException, so callers deal with just one
                // exception type.
                throw new IOException("Can't meter size", me);
            }
            catch (ImageProcessingException me) {
                throw new IOException("Can't meter size", me);
            }
            try {
                markableStream.resetMark();
            }
            catch (IOException ioe) {
                // stream can't be rewound, open it again
                IoUtils.closeSilently(markableStream);
                // A freshly opened stream starts from the first byte, which is what step 2 needs.
                origin = getImageStream(info);
                markableStream = new MarkableInputStream(origin);
            }
            // step 2: decode bitmap data
            prepareDecodingOptions(decodingOptions, considerExif, imageScaleType, viewScaleType, targetSize);
            // The scratch buffer is borrowed from BuffersPool and given back right after the
            // decode.
            decodingOptions.inTempStorage = BuffersPool.getInstance().getBuffer();
            decodedBitmap = BitmapFactory.decodeStream(markableStream, null, decodingOptions);
            BuffersPool.getInstance().release(decodingOptions.inTempStorage);
        }
        finally {
            // Closes whichever stream is current at this point, including one reopened above.
            IoUtils.closeSilently(markableStream);
        }
        if (decodedBitmap == null) {
            L.e("Image can't be decoded [%s]", info.getImageKey());
        } else {
            // Alpha is cleared on every decoded bitmap; the mipmap hint from API 17 and
            // premultiplication from API 19 are switched off as well.
            decodedBitmap.setHasAlpha(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                decodedBitmap.setHasMipMap(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decodedBitmap.setPremultiplied(false);
            }
        }
        // Orientation is applied only when step 1 produced EXIF info.
        if (exif != null && decodedBitmap != null)
            decodedBitmap = considerExactScaleAndOrientatiton(decodedBitmap, info, exif.rotation, exif.flipHorizontal);
        return decodedBitmap;
    }
    @Override
    protected final InputStream getImageStream(ImageDecodingInfo info) throws IOException {
        InputStream stream;
        if (this.mDownloader == null)
            stream = super.getImageStream(info);
        else
            stream = this.mDownloader.getStream(info.getImageUri(), info.getExtraForDownloader());
        return stream;
    }
    protected final void prepareDecodingOptions(@NonNull BitmapFactory.Options decodingOptions,
                                                boolean exif,
                                                ImageScaleType imageScaleType,
                                                ViewScaleType viewScaleType,
                                                ImageSize targetSize)
    {
        // For NONE the sample size is ceil(sqrt(pixels / maxPixels)); 4000x3000 gives 12,000,000
        // pixels, and against 3,000,000 allowed that is sqrt(4), so 2, halving each side. With no
        // headroom (maxPixels <= 0) it is 1.
        if (imageScaleType == ImageScaleType.NONE) {
            float pixels = (float) decodingOptions.outWidth * decodingOptions.outHeight;
            long maxPixels = getMaxPixels(decodingOptions.inPreferredConfig);
            int sampleSize;
            // try calculate the required scale
            sampleSize = maxPixels > 0 ? (int) Math.ceil(Math.sqrt(pixels / maxPixels)) : 1;
            sampleSize = Math.max(1, sampleSize);
            decodingOptions.inSampleSize = sampleSize;
        }
        else {
            // Otherwise the Glide pool's helper picks the sample size from the target width and
            // height.
            decodingOptions.inSampleSize = Util.calculateInSampleSize(decodingOptions, targetSize.getWidth(), targetSize.getHeight());
        }
        // if no need to scale dimens, then no need to scale bitmap
        if(imageScaleType == ImageScaleType.NONE)
            return;
        decodingOptions.inMutable = true;
        // prepare to scale bitmap.
        float widthScale = ((float) targetSize.getWidth()) / decodingOptions.outWidth;
        float heightScale = ((float) targetSize.getHeight()) / decodingOptions.outHeight;
        decodingOptions.inScaled = widthScale < 1 || heightScale < 1;
        if (decodingOptions.inScaled) {
            if (widthScale < heightScale) {
                decodingOptions.inDensity = decodingOptions.outWidth;
                decodingOptions.inTargetDensity = targetSize.getWidth() * decodingOptions.inSampleSize;
            } else {
                decodingOptions.inDensity = decodingOptions.outHeight;
                decodingOptions.inTargetDensity = targetSize.getHeight() * decodingOptions.inSampleSize;
            }
            // equal densities mean no scaling is needed
            if (decodingOptions.inDensity == decodingOptions.inTargetDensity) {
                decodingOptions.inTargetDensity = 0;
                decodingOptions.inDensity = 0;
                decodingOptions.inScaled = false;
            }
        }
        // When scaling, 0.5 is added before rounding, so an integer target of 1000 asks the pool
        // for 1001.
        float densityRound = decodingOptions.inScaled ? 0.5f : 0.0f;
        int requiredWidth = Math.round(targetSize.getWidth() + densityRound);
        int requiredHeight = Math.round(targetSize.getHeight() + densityRound);
        // A pooled bitmap is requested only when the bounds are known and canUseForInBitmap says
        // the requested size can hold the decoded pixels.
        Bitmap bitmap = decodingOptions.outWidth > 0 && decodingOptions.outHeight > 0
                && canUseForInBitmap(requiredWidth, requiredHeight, decodingOptions) ?
                GlideBitmapPool.getBitmap(requiredWidth, requiredHeight, decodingOptions.inPreferredConfig) : null;
        if (bitmap != null) {
            // BitmapFactory can decode into a reused inBitmap only when the options are mutable.
            decodingOptions.inMutable = true;
            decodingOptions.inBitmap = bitmap;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decodingOptions.inPremultiplied = false;
        }
    }

    public static boolean canUseForInBitmap(int width, int height, BitmapFactory.Options options)
    {
        // Before API 19 a reused bitmap must match the source size exactly, with no sampling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return options.inSampleSize == 1 && options.outWidth == width && options.outHeight == height;
        } else {
            // From API 19 the decoded size is estimated from sampling and density. In the example
            // above the factor is (2000/4000)/2 = 0.25, so 4000 becomes round(1000.5) = 1001 and
            // 3000 becomes round(750.5) = 751. Then 1001*751 fits within 1001*1001, so the answer
            // is true.
            float factor = (options.inScaled ? ((float) options.inTargetDensity) / options.inDensity : 1.0f)
                    / options.inSampleSize;
            int neededPixels = Math.round(options.outWidth * factor + 0.5f) * Math.round(options.outHeight * factor + 0.5f);
            return neededPixels <= (width * height);
        }
    }
    public static int getBitmapByteSize(int width, int height, Bitmap.Config config)
    {
        // For example, 1000x750 in ARGB_8888 needs 3,000,000 bytes.
        return width * height * getBytesPerPixel(config);
    }
    private static int getBytesPerPixel(Bitmap.Config config)
    {
        // A null config counts as ARGB_8888; configs not listed also default to 4 bytes.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        int bytesPerPixel;
        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            default:
                bytesPerPixel = 4;
                break;
        }
        return bytesPerPixel;
    }
    /**
     * FIT_INSIDE with powers of two doubles the scale while either half-dimension divided by the
     * scale exceeds the target. For 4000x3000 into 1000x1000 the halves are 2000x1500: at scale 1,
     * 2000 > 1000, so it doubles; at 2 neither 1000 nor 750 exceeds 1000, giving 2. Without powers
     * of two it is max(4, 3) = 4. CROP keeps doubling only while both sides exceed the target and
     * otherwise uses the minimum ratio. The result is then at least 1 and capped by
     * considerMaxTextureSize.
     */
    public static int computeImageSampleSize(BitmapFactory.Options srcOptions, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale)
    {
        final int srcWidth = srcOptions.outWidth;
        final int srcHeight = srcOptions.outHeight;
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();
        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    while (
                            halfWidth / scale > targetWidth ||
                            halfHeight / scale > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    while (
                            (halfWidth / scale) > targetWidth &&
                            (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
                }
                break;
        }
        if (scale < 1) {
            scale = 1;
        }
        // keep the decoded bitmap within the available heap
        scale = considerMaxTextureSize(srcOptions, scale, powerOf2Scale);
        return scale;
    }
    /**
     * Treats the limit as a square of side sqrt(maxPixels), and grows the scale by doubling or by
     * one until both divided dimensions fit.
     */
    private static int considerMaxTextureSize(BitmapFactory.Options srcOptions, int scale, boolean powerOf2) {
        final int maxWidth = getMaxBitmapSize(srcOptions.inPreferredConfig);
        final int maxHeight = maxWidth;
        int totalScale = scale;
        while ((srcOptions.outWidth / totalScale) > maxWidth || (srcOptions.outHeight / totalScale) > maxHeight) {
            if (powerOf2)
                totalScale *= 2;
            else
                totalScale += 1;
        }
        return totalScale;
    }
    private static int getMaxBitmapSize(@NonNull Bitmap.Config config) {
        return ((int) Math.round(Math.sqrt(getMaxPixels(config))));
    }
    private static long getMaxPixels(@NonNull Bitmap.Config config)
    {
        // Headroom in bytes divided by bytes per pixel; 12,000,000 bytes in ARGB_8888 allows
        // 3,000,000 pixels.
        return getMaxBitmapHeap() / getBytesPerPixel(config);
    }

    protected Bitmap considerExactScaleAndOrientatiton(Bitmap imageBitmap, ImageDecodingInfo imageInfo, int rotation, boolean flipHorizontal)
    {
        Bitmap result;
        // RGB_565 bitmaps go to a separate native call; both calls get the flip flag and the
        // rotation in degrees and return the bitmap to use.
        if(imageBitmap.getConfig() == Bitmap.Config.RGB_565) {
            result = BitmapHolder.jniExifBitmapRGB(imageBitmap, flipHorizontal, rotation);
        }
        else {
            result = BitmapHolder.jniExifBitmap(imageBitmap, flipHorizontal, rotation);
        }
        return result;
    }

    private static ExifInfo detectSizeExif(@NonNull BitmapFactory.Options options,
                                    @NotNull InputStream stream,
                                    boolean exif) throws ImageProcessingException, IOException, MetadataException {
        // Without EXIF, a bounds-only decode fills outWidth, outHeight and the MIME type.
        // inJustDecodeBounds is then turned off again so step 2 decodes the pixels, and null means
        // no orientation is applied.
        if (!exif) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            options.inJustDecodeBounds = false;
            return null;
        }
        else {
            // With EXIF, the metadata reader consumes the stream instead of BitmapFactory. JPEG
            // gives size and orientation, with normal orientation when there is no IFD0 directory.
            // PNG gives size only, and other formats leave the bounds unset.
            Metadata meta = ImageMetadataReader.readMetadata(stream);
            // from metadata determine image size and exif
            JpegDirectory jpegDirectory = meta.getFirstDirectoryOfType(JpegDirectory.class);
            if (jpegDirectory != null) {
                ExifInfo image = null;
                //detect orientation
                ExifIFD0Directory exifIFD0Directory = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
                try {
                    int exifOrientation = exifIFD0Directory != null ? exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION) : ExifInterface.ORIENTATION_NORMAL;
                    image = ExifInfo.createExif(exifOrientation);
                }
                catch (MetadataException e) {
                    // may be corrupted
                }
                options.outMimeType = MimeTypes.IMAGE_JPEG;
                options.outWidth = jpegDirectory.getImageWidth();
                options.outHeight = jpegDirectory.getImageHeight();
                return image;
            }
            PngDirectory pngDirectory = meta.getFirstDirectoryOfType(PngDirectory.class);
            if (pngDirectory != null) {
                options.outMimeType = MimeTypes.IMAGE_PNG;
                options.outWidth = pngDirectory.getInt(PngDirectory.TAG_IMAGE_WIDTH);
                options.outHeight = pngDirectory.getInt(PngDirectory.TAG_IMAGE_HEIGHT);
            }
            return null;
        }
    }


    /**
     * Lazily creates one shared decoder under the class lock.
     */
    public static synchronized BitmapDecoder getInstance() {
        if (sSingleton == null)
            sSingleton = new BitmapDecoder();
        return sSingleton;
    }
    /**
     * Changes the downloader for every user of this instance, including the shared singleton, and
     * returns the instance for chaining.
     */
    public synchronized BitmapDecoder withLoader(@NonNull ImageDownloader loader) {
        mDownloader = loader;
        return this;
    }

    private static final class ExifInfo extends BaseImageDecoder.ExifInfo {
        ExifInfo(int rotation, boolean flipHorizontal) {
            super(rotation, flipHorizontal);
        }
        /**
         * Maps an EXIF orientation code to a rotation in degrees and a horizontal flip; for
         * example, ROTATE_270 gives -90 without a flip. Normal and unknown codes give 0 with no
         * flip.
         */
        static ExifInfo createExif(int orientation) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return new ExifInfo(0, true);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return new ExifInfo(180, false);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return new ExifInfo(180, true);
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return new ExifInfo(90, true);
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return new ExifInfo(90, false);
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return new ExifInfo(-90, true);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return new ExifInfo(-90, false);
            }
            return new ExifInfo(0, false);
        }
    }
    /**
     * Pairs decoding options with optional EXIF info; the one-argument constructor leaves the EXIF
     * info null.
     */
    private static final class ImageMeta {
        private ImageMeta(BitmapFactory.Options options) { mOptions = options; mExifInfo = null; }
        private ImageMeta(BitmapFactory.Options options, ExifInfo exifInfo) { mOptions = options; mExifInfo = exifInfo; }
        private final BitmapFactory.Options mOptions;
        private final ExifInfo mExifInfo;
    }
}
