/*
 * A Picasso transformation that blurs each loaded bitmap with RenderScript's intrinsic Gaussian
 * blur, using a radius clamped to 1 through 25 when constructed.
 */
package com.obvilio.radioparsifal.Utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

public class Blur implements Transformation {

    /**
     * ScriptIntrinsicBlur.setRadius accepts radii above 0 up to 25, hence these bounds.
     */
    protected final static int LOW_LIMIT = 1;
    protected final static int UP_LIMIT = 25;

    protected final int blurRadius;
    protected final Context context;

    public Blur(Context context, int blurRadius) {
        this.context = context;
        // For example, 0 becomes 1, 40 becomes 25, and 10 stays 10.
        if (blurRadius < LOW_LIMIT) {
            this.blurRadius = LOW_LIMIT;
        } else if (blurRadius > UP_LIMIT) {
            this.blurRadius = UP_LIMIT;
        } else {
            this.blurRadius = blurRadius;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurredBitmap = Bitmap.createBitmap(source);

        RenderScript rs = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(rs, source, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);

        Allocation output = Allocation.createTyped(rs, input.getType());

        // U8_4 treats each pixel as four 8-bit channels.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);
        script.setRadius(blurRadius);

        script.forEach(output);

        output.copyTo(blurredBitmap);
        // Each call creates and destroys its own RenderScript context and allocations, so no
        // native resources outlive a transform.
        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return blurredBitmap;
    }

    @Override
    public String key() {
        return "blurred";
    }
}
