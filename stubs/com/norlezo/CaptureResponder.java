// Stand-in for the fingerprint scanner SDK (see BioMiniFactory): told what a capture gave.
package com.norlezo;

import android.graphics.Bitmap;

public interface CaptureResponder {
    boolean onCaptureEx(Object context, Bitmap capturedImage, IBioMiniDevice.TemplateData capturedTemplate,
                        IBioMiniDevice.FingerState fingerState);
}
