/*
 * Encodes YUV 4:2:0 frames into MP4I video through a native library loaded by open. setInputFormat
 * records the frame size, size index and source rate, and setOutputFormat then sets the output max
 * length, RTP mode and frame skip ratio from that rate. The first process call turns quality into
 * a quantizer and initializes the native encoder. Each later call skips a frame or passes it to
 * encodeFrameNative, then reads outputLength, frameDone and interFrame to set the output's length,
 * flags and return code. process, reset and close share this object's lock.
 */
package com.ibm.media.codec.video.mpg4;

import com.ibm.media.codec.video.VideoCodec;

import java.awt.Dimension;
import java.awt.Frame;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

public class NativeEncoder extends VideoCodec {
    
    public int frameWidth=176;
    public int frameHeight=144;
    
    /**
     * Set by setInputFormat: 0 for 128 by 96, 1 for 176 by 144, 2 for 352 by 288, 3 for any other
     * size with both sides multiples of 16; it is the first native init argument.
     */
    public int sizeIndex=0;
    
    public int mp4Mode=0;
    
    /**
     * Set in setOutputFormat: the requested format's max length, or where it has none, 576 for
     * h263/rtp and 40960 otherwise.
     */
    public int maxOutputLength;
    
    /**
     * sequenceNumber rises by one per RTP output; timeStamp is taken from the input when a frame
     * completes and is stamped on every RTP output.
     */
    public long timeStamp=0;
    public long sequenceNumber=0;
    
    public boolean rtpMode=false;
    
    public Control[] controls=null;

    public float sourceFrameRate=0, targetFrameRate=0;
    public int bitRate=20000;
    public int keyFrameInterval=15;
    /**
     * One of every frameSkip input frames is encoded, counted by frameCounter; setOutputFormat
     * derives the ratio.
     */
    public int frameSkip=1;
    public int frameCounter=0;
    
    public int quantizer = 8; // 1..31
    
    /**
     * Quality for quantizer 8 is (31 - 8) / 30 = 23/30, about 0.77, which is also the starting
     * quality.
     */
    public final float maxQuality = quantizerToQuality(8);
    public float quality = maxQuality;
    public boolean temporalSpatialTradeoff = false;

    /**
     * Set by the first process call; after that the quality control no longer changes quality.
     */
    public boolean initialized = false;

    public Frame window = null;

    public NativeEncoder() {

        supportedInputFormats = new VideoFormat[] {
          new YUVFormat(YUVFormat.YUV_420)
        };
        
        defaultOutputFormats = new VideoFormat[] 
        { new VideoFormat("MP4I") };

        
        PLUGIN_NAME = "MPEG4 Video Encoder";    

    }
    
    synchronized public final void close() {

        if (window!=null) {
            window.dispose();
            window=null;
        }

        closeNativeEncoder();
    }
    
    synchronized public final void closeNative() {
        closeNativeEncoder();
    }


    /**
     * Both names return the one quality control that getControls creates on first use; any other
     * name gives null.
     */
    public final Object getControl(String type) {
        Control[] controls = (Control[]) getControls();
        if (type.equals("QualityControl") ||
                type.equals("MPEG4QualityControl"))
          return controls[0]; // mpeg-4 only supports quality control
        else
          return null;
    }

    public final Object[] getControls() {
        if (controls==null) {
          controls = new Control[1];
          controls[0] = new NativeEncoder$MPEG4QualityControl(this);
        }
        return controls;
    }

    public final Format[] getMatchingOutputFormats(Format in) {
        VideoFormat    inFormat    = (VideoFormat) in;
        Dimension       size        = inFormat.getSize();
        if (size == null)
            return null;
        
        frameWidth  = size.width;
        frameHeight = size.height;
        
        // The second format, of any rate, lets setOutputFormat take a lower rate to skip frames.
        supportedOutputFormats = new VideoFormat[2]; 
        float frameRate = inFormat.getFrameRate();
          
        for (int i = 0; i < supportedOutputFormats.length; i++)
            supportedOutputFormats[i] = new VideoFormat("MP4I", new Dimension(size),Format.NOT_SPECIFIED, Format.byteArray,i == 0 ? frameRate : Format.NOT_SPECIFIED);

        return supportedOutputFormats;
    }
 
    public final void open() throws ResourceUnavailableException {

        /*
         * JNI DLL needed
         */
        try {
            // A failed load becomes a ResourceUnavailableException, so a missing library stops
            // open rather than a later native call.
            System.loadLibrary("jmmpg4enc");
        } catch (Throwable e) {
            System.out.println (e);
            throw new ResourceUnavailableException("could not load jmmpg4enc");
        }
    }

    private native boolean initNativeEncoder(int type,int mp4Mode,float sourceFrameRate,float targetFrameRate,
            int bitRate , int keyFrameInterval, int mode, int width, int height, int quantizer);

    
    private native boolean encodeFrameNative(Buffer in, Buffer out);
    private native boolean closeNativeEncoder();
    

    public final void initEncoder() {
        
    // outputFormat is rebuilt when its max length differs from maxOutputLength, so the buffer size
    // checked in process matches what setOutputFormat chose.
    if (maxOutputLength != outputFormat.getMaxDataLength()) {
        outputFormat = new VideoFormat(outputFormat.getEncoding(),outputFormat.getSize()
              ,maxOutputLength, Format.byteArray,outputFormat.getFrameRate()); 
    }
    
    // Any earlier native encoder is closed first, so re-initialization from reset or videoResized
    // does not reuse it.
    closeNative();
    
    if (outputFormat.getEncoding().equals("MP4I"))
      mp4Mode = 1;
    
        if (!rtpMode) 
        {
            initNativeEncoder(sizeIndex,0,sourceFrameRate,targetFrameRate, 
                   bitRate , keyFrameInterval, mp4Mode,frameWidth,frameHeight, quantizer);
        }
    }
    
    public boolean discardPending=false;
    
    public final synchronized void reset() {
       initEncoder();
     resetPending = false;
    }
   
    /**
     * When set, process calls reset only after a frame has completed or on EOM.
     */
    public boolean resetPending=false;
    public int tr,outputLength;
    /**
     * Read after each encodeFrameNative call: frameDone false makes process keep the input so the
     * same frame comes back, an outputLength of -1 means no output was produced, and interFrame
     * false marks a key frame.
     */
    public boolean frameDone=true,interFrame;
    public int nativeData=0;
    public boolean frameReady=false;
    
    synchronized public final int process(Buffer in, Buffer out) {
    
    if (!initialized) {
        // Quality becomes a quantizer once, e.g. 0.5 gives (int)(31 - 15) = 16, so later quality
        // changes have no effect.
        quantizer = qualityToQuantizer(quality);
        initEncoder();
        initialized = true;
    }
    
        // When the previous call finished a frame and a discard is pending, this call only emits a
        // discarded buffer.
        if (frameReady && discardPending) {
        discardPending = false;
        out.setDiscard(true);
            if (resetPending) {
                reset();
            }
            return BUFFER_PROCESSED_OK;
        }
    
    frameReady = false;
        
        // Frame skipping and input checks run only at the start of a new input frame; while
        // frameDone is false the same input is being continued.
        if (frameDone) {
          frameCounter++;
          // With frameSkip 3 the counter runs 1, 2, 3, so the third of every three frames is
          // encoded and the counter restarts at 0. EOM is never skipped.
          if (frameCounter==frameSkip || isEOM(in))
            frameCounter=0;
          else {
            // skip this frame
            updateOutput(out,outputFormat,0,0);
            return OUTPUT_BUFFER_NOT_FILLED;
          }

            if (! checkInputBuffer(in))
                return BUFFER_PROCESSED_FAILED;

            if (isEOM(in)) {
                propagateEOM(out);
                frameReady = true;
                if (resetPending) {
                    reset();
                }
                return BUFFER_PROCESSED_OK;
            }
        }

    int outMaxLength = outputFormat.getMaxDataLength();
    
    // The output array is sized to the format's max length, e.g. 40960 bytes outside RTP when
    // setOutputFormat chose the length.
    validateByteArraySize(out, outMaxLength);
    
    encodeFrameNative(in, out);
    
    if (outputLength >= 0)
       out.setLength(outputLength);
    
     if (rtpMode) {
        out.setSequenceNumber(sequenceNumber++);
        if (frameDone) {
          timeStamp=in.getTimeStamp();
          // The marker flag goes on the packet that completes a frame.
          out.setFlags(out.getFlags() | Buffer.FLAG_RTP_MARKER);
        }
        out.setTimeStamp(timeStamp);
     } else {
        int flags = out.getFlags();
        if (!interFrame)
            flags |= Buffer.FLAG_KEY_FRAME;
        else 
            flags &= ~Buffer.FLAG_KEY_FRAME;
        out.setFlags(flags);
     }
    
    updateOutput(out,outputFormat,out.getLength(),0);
    
    // A finished frame with output gives OK and one without output gives not filled; an unfinished
    // frame keeps the input, adding not filled when there was no output.
    if (frameDone) {
        if (outputLength != -1) {
         frameReady=true;
           if (resetPending) {
              reset();
           }
           return BUFFER_PROCESSED_OK;
        } else
           return OUTPUT_BUFFER_NOT_FILLED;
    } else if (outputLength == -1) {
        return INPUT_BUFFER_NOT_CONSUMED | OUTPUT_BUFFER_NOT_FILLED;
    } else
        return INPUT_BUFFER_NOT_CONSUMED;

    }
    
    /**
     * Check the size
     */
    public final Format setInputFormat(Format format) {
        Dimension               size;
        VideoFormat videoFormat = (VideoFormat) super.setInputFormat(format);
        
        if (videoFormat == null)
            return null;
        
        if ((size = videoFormat.getSize())==null)
            return null;
        
        frameWidth=size.width;
        frameHeight=size.height;

    // Example: 320 by 240 has both sides divisible by 16 and gets index 3; 100 by 100 fails, since
    // 100 & 0xf is 4.
    if (frameWidth==128 && frameHeight==96) sizeIndex=0;
    else if (frameWidth==176 && frameHeight==144) sizeIndex=1;
    else if (frameWidth==352 && frameHeight==288) sizeIndex=2;
    else if ((frameWidth & 0xf) == 0 && (frameHeight & 0xf) == 0) sizeIndex=3;
    else {
      System.out.println("MPEG4 Encoder: video width and height must be dividable by 16");
      return null; // wrong size
    }
        
        // setOutputFormat divides this rate by the target rate for frameSkip, so the input format
        // must be set first.
        sourceFrameRate = videoFormat.getFrameRate();

        return format;
    }
    
    public final Format setOutputFormat(Format format) {
    VideoFormat outputFormat = (VideoFormat) super.setOutputFormat(format);
    
    // Only a format without a max length is rewritten. An explicit max length is kept as
    // maxOutputLength, and rtpMode stays as it was.
    if (outputFormat.getMaxDataLength() == Format.NOT_SPECIFIED) {
    if (outputFormat.getEncoding().equals("h263/rtp")) {
        rtpMode = true;
        maxOutputLength = 576;
    } else {
        rtpMode = false;
          maxOutputLength = 4096*10;
      }
    
    VideoFormat sizedFormat = new VideoFormat(outputFormat.getEncoding(),outputFormat.getSize()
                   ,maxOutputLength, Format.byteArray,outputFormat.getFrameRate());
    targetFrameRate = sizedFormat.getFrameRate();
    // Integer ratio of input to output rate, e.g. 30 / 15 gives 2, so every second frame is
    // encoded. At least 1: an unknown or higher rate on either side encodes every frame.
    frameSkip = Math.max(1, (int)(sourceFrameRate/targetFrameRate));
    
    outputFormat = (VideoFormat) super.setOutputFormat(sizedFormat);
    } else
      maxOutputLength = outputFormat.getMaxDataLength();
    
    
    return outputFormat;
    }
    
    public final void videoResized() {
       
              initEncoder();
    }
    
   /**
    * Linear map of quality 0..1 onto quantizer 31..1: quality 1 gives 1 and quality 0 gives 31;
    * quantizerToQuality inverts it.
    */
   public final int qualityToQuantizer(float quality) {
    return (int) (31f - 30f * quality);
   }
   
   public final float quantizerToQuality(int quantizer) {
    return (31 - quantizer) / 30f;
   }
}
