/*
 * Exposes a NativeEncoder's quality as a QualityControl, reading and writing the encoder's fields
 * directly. A change only takes effect while the encoder is uninitialized, because process turns
 * quality into a quantizer on its first call.
 */
package com.ibm.media.codec.video.mpg4;

import java.awt.Component;

import javax.media.control.QualityControl;

public class NativeEncoder$MPEG4QualityControl implements QualityControl {
        public final NativeEncoder encoder;

        public NativeEncoder$MPEG4QualityControl(NativeEncoder encoder) {
            this.encoder = encoder;
        }

        public final boolean isTemporalSpatialTradeoffSupported() {
            return encoder.temporalSpatialTradeoff;
        }
      
        public final Component getControlComponent() {
            return null; // no control component
        }
        
        /**
         * This is maxQuality, 23/30 or about 0.77, though setQuality accepts values up to 1.
         */
        public final float getPreferredQuality() {
            return encoder.maxQuality;
        }
      
        public final float getQuality() {
            return encoder.quality;
        }
      
        /**
         * The value is clamped to 0..1 and stored only while encoder.initialized is false; either
         * way the quality in effect is returned.
         */
        public final float setQuality(float newQuality) {
            // quality can only be changed before the encoder is initialized
            if (encoder.initialized==false)
            {
              if (newQuality > 1f) {
                  newQuality = 1f;
                  System.out.println("Quality was set to its maximal value: 1.0");
              }
              if (newQuality < 0f) {
                  newQuality = 0f;
                  System.out.println("Quality was set to its minimal value: 0.0");
              }
              encoder.quality = newQuality;
            }
            else
            {
                System.out.println("Quality should be set before processing first frame and can't be changed on fly");
            }
        return encoder.quality;
        }
    }
