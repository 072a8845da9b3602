/*
 * Decodes MP4I frames or h263/rtp packets into 32-bit RGB int frames. process checks the input
 * and, for RTP, reads the payload header length and, at a picture start code, the frame size,
 * rebuilding outputFormat when the size changes. It then appends an end code behind the data and
 * calls decodeData. decodeData runs the Mpeg4VideoDecoder held in decoder and, when a picture is
 * complete, converts its Y, Cb and Cr planes into the output array. open, initDecoder and reset
 * create decoder, which process needs, and close drops it.
 */
package com.ibm.media.codec.video.mpg4;

import com.ibm.media.codec.video.VideoCodec;
import com.ibm.media.codec.video.h263.FrameBuffer;
import com.ibm.media.codec.video.h263.YCbCrToRGB;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

public class JavaDecoder extends VideoCodec {
    /**
     * RTP payload header length in bytes, set per packet by process; decodeData starts the video
     * data that far past the buffer offset.
     */
    public int payloadLength;

    public Mpeg4VideoDecoder decoder;

    public FrameBuffer outputFrame;

    /**
     * Frame sizes indexed by the three-bit source format field of a picture header; indexes 0, 6
     * and 7 stay 0 and give no size.
     */
    public static final int widthTable[] = new int[8];

    public static final int heightTable[] = new int[8];

    /**
     * Current RTP picture size, 176 by 144 until a picture header names another table size;
     * getMatchingOutputFormats uses it for the RTP output format.
     */
    public int frameWidth = 176;

    public int frameHeight = 144;

    /**
     * Until the first RTP picture header with a known size, every RTP packet fails; afterwards a
     * size change also rebuilds the decoder.
     */
    public boolean FormatSizeInitFlag = false;

    static {
        widthTable[1] = 128;
        widthTable[2] = 176;
        widthTable[3] = 352;
        widthTable[4] = 704;
        widthTable[5] = 1408;
        heightTable[1] = 96;
        heightTable[2] = 144;
        heightTable[3] = 288;
        heightTable[4] = 576;
        heightTable[5] = 1152;
    }

    public JavaDecoder() {
        supportedInputFormats = new VideoFormat[] {
                new VideoFormat("MP4I"), new VideoFormat("h263/rtp")
        };

        defaultOutputFormats = new VideoFormat[] {
                new RGBFormat()
        };

        payloadLength = 4; //default value

        PLUGIN_NAME = "MPEG4 Video Decoder";
    }

    public final boolean checkFormat(Format f) {
        if (f.getEncoding().equals("h263/rtp")) {
            return true;
        } else {
            return super.checkFormat(f);
        }
    }

    public final void close() {
        decoder = null;
    }

    /**
     * Perform the decoding.
     */
    public final boolean decodeData(Buffer inBuffer, int length, Buffer outBuffer,
            boolean rtpMode)
    {

        int[] dst = (int[]) outBuffer.getData();
        byte[] src = (byte[]) inBuffer.getData();
        int result = 0;

        if (length <= 0)
            return false;

        decoder.resetBitCount();
        
        int offset = inBuffer.getOffset();
        if (rtpMode) {
            // Result 3 ends the call with no output; the header is passed at its own offset
            // together with the timestamp.
            result = decoder.decodeRtpPacket(src, offset + payloadLength,
                    length, src, offset, inBuffer.getTimeStamp());

            if (result == 3)
                return false;
            
        } else
            result = decoder.decodeFrame(src, offset, true);

        if (result == 2)
            throw new RuntimeException(
                    "Currently this picture format is not supported!");

        // Only result 1 converts a picture, from the decoder's own frame size into dst at the
        // output format's size.
        if (result == 1) {
            int width = outputFormat.getSize().width;
            int height = outputFormat.getSize().height;
            outputFrame = decoder.curFrame;
            YCbCrToRGB.convert(outputFrame.Y, outputFrame.Cb, outputFrame.Cr,
                    dst, outputFrame.width, outputFrame.height, width, height,
                    255, 4);
            
            return true;
        }
        return false;
    }

    /**
     * Size the output buffer!
     */
    public final Format[] getMatchingOutputFormats(Format in) {

        // The formats are 32-bit RGB with one int per pixel, so the max length is width times
        // height, e.g. 176 by 144 gives 25344; red is the low byte, the line stride equals the
        // width and there is no flip.
        VideoFormat inFormat = (VideoFormat) in;
        Dimension size = inFormat.getSize();
        
        int maxLength = inFormat.getMaxDataLength();

        // RTP input carries its size in picture headers rather than in the format, so the current
        // frameWidth and frameHeight are used.
        if (inFormat.getEncoding().equals("h263/rtp")) {
            supportedOutputFormats = new VideoFormat[] { new RGBFormat(
                    new Dimension(frameWidth, frameHeight), frameWidth
                            * frameHeight, Format.intArray, inFormat.getFrameRate(),
                    32, 0xff, 0xff00, 0xff0000, 1, frameWidth, Format.FALSE,
                    Format.NOT_SPECIFIED)

            };
        } else
            supportedOutputFormats = new VideoFormat[] { new RGBFormat(
                    new Dimension(size), size.width * size.height,
                    Format.intArray, inFormat.getFrameRate(), 32, 0xff, 0xff00,
                    0xff0000, 1, size.width, Format.FALSE, Format.NOT_SPECIFIED)

            };

        return supportedOutputFormats;
    }

    /**
     * Example: a first byte of 0x40 gives 4, 0x80 gives 8, and 0xC0 gives 8 + 4 = 12.
     */
    static public int getPayloadHeaderLength(byte[] data, int offset) {
        byte bt = data[offset];
            
        int payloadLength;

        // header length depends on the two top bits of the first byte
        if ((bt & 0x80) != 0) {
            payloadLength = 8;
            if ((bt & 0x40) != 0)
              payloadLength += 4;
        } else {
            payloadLength = 4;
        }

        return payloadLength;
    }

    /**
     * Initialize the codec.
     */
    public final void initDecoder() {
        decoder = new Mpeg4VideoDecoder(0);
    }

    public final void open() throws ResourceUnavailableException {
        decoder = new Mpeg4VideoDecoder(0);
    }

    /**
     * This is where the work is done!!! It is responsible to parse input stream
     */
    public final int process(Buffer inBuffer, Buffer outBuffer) {

        if (!checkInputBuffer(inBuffer)) {
            return BUFFER_PROCESSED_FAILED;
        }

        if (isEOM(inBuffer)) {
            propagateEOM(outBuffer);
            return BUFFER_PROCESSED_OK;
        }

        VideoFormat from = (VideoFormat) inBuffer.getFormat();
        int inputLength = inBuffer.getLength();
        int inMaxLength = from.getMaxDataLength();
        int outMaxLength = outputFormat.getMaxDataLength();

        int inOffset = inBuffer.getOffset();
        byte[] data = (byte[]) inBuffer.getData();

        boolean rtpMode = from.getEncoding().equals("h263/rtp");

        if (rtpMode) {
            if (inputLength < 1 || inOffset < 0 || inOffset >= data.length)
                return BUFFER_PROCESSED_FAILED;

            payloadLength = getPayloadHeaderLength(data, inOffset);

            // A start code needs five bytes past the header, inside both the buffer length and the
            // array: two zero bytes, then a byte whose top six bits are 100000.
            if (inputLength >= payloadLength + 5
                    && inOffset + payloadLength + 5 <= data.length
                    && data[inOffset + payloadLength] == 0
                    && data[inOffset + payloadLength + 1] == 0
                    && (data[inOffset + payloadLength + 2] & 0xfc) == 0x80) {
                // Picture start code found, look up the frame size in the size table
                int SourceFormatIndex = (data[inOffset + payloadLength + 4] >> 2) & 0x7;

                // An index without a size fails the packet only before any size is known;
                // afterwards the current size is kept.
                if (widthTable[SourceFormatIndex] == 0
                        || heightTable[SourceFormatIndex] == 0) {
                    if (!FormatSizeInitFlag)
                        return BUFFER_PROCESSED_FAILED;
                } else if (frameWidth != widthTable[SourceFormatIndex]
                        || frameHeight != heightTable[SourceFormatIndex]) {

                    frameWidth = widthTable[SourceFormatIndex];
                    frameHeight = heightTable[SourceFormatIndex];
                    // outMaxLength follows the new size so the output buffer check below uses it,
                    // e.g. 352 by 288 gives 101376 ints.
                    outputFormat = new RGBFormat(new Dimension(frameWidth,
                            frameHeight), frameWidth * frameHeight,
                            Format.intArray, from.getFrameRate(), 32, 0xff,
                            0xff00, 0xff0000, 1, frameWidth, Format.FALSE,
                            Format.NOT_SPECIFIED);

                    outMaxLength = frameWidth * frameHeight;
                    if (FormatSizeInitFlag) {
                        //if it is not first initialization than reset decoder
                        videoResized();
                    }
                }
                FormatSizeInitFlag = true;
            }
            if (!FormatSizeInitFlag)
                return BUFFER_PROCESSED_FAILED; //We have to wait for the first frame with header.
        }

        //Check the output buffer
        validateIntArraySize(outBuffer, outMaxLength);
        // A replacement array gets the larger of data length and format max length plus 8 bytes,
        // e.g. 1000 bytes with a max of 1500 at offset 0 gives 1508; only the data is copied.
        int MIN_LEN = (inputLength > inMaxLength) ? inputLength : inMaxLength;
        
        // At least 8 bytes must follow the data, since the three end code bytes are written there.
        if (inOffset + inputLength + 8 > data.length) {
            byte newData[] = new byte[inOffset + MIN_LEN + 8];
            System.arraycopy(data, 0, newData, 0, inOffset + inputLength);
            data = newData;
            inBuffer.setData(data);
        }

        /*
         * Append an end code (00 00 FC) after the data
         */
        data[inOffset + inputLength] = 0x0; //0000 0000
        data[inOffset + inputLength + 1] = 0x0;//0000 0000
        data[inOffset + inputLength + 2] = (byte) 0xfc;//1111 1100
        
        // The buffer length counts the end code; in RTP mode the length given to decodeData also
        // drops the header, e.g. 500 bytes with a 4-byte header give 503 and 499.
        inputLength = inputLength + 3;
        
        inBuffer.setLength(inputLength);
        if (rtpMode) {
            inputLength -= payloadLength;
        }
        
        // A false result gives output not filled rather than processing failed.
        if (decodeData(inBuffer, inputLength, outBuffer, rtpMode)) {
            updateOutput(outBuffer, outputFormat, outMaxLength, 0);
            return BUFFER_PROCESSED_OK;
        } else {
            return OUTPUT_BUFFER_NOT_FILLED;
        }

    }

    /**
     * Reset the codec.
     */
    public final void reset() {
        // An existing decoder keeps its state; only one dropped by close is recreated.
        if (decoder == null) {
            decoder = new Mpeg4VideoDecoder(0);
        }
    }

    /**
     * A new decoder replaces the old one along with all its state.
     */
    public final void videoResized() {
        initDecoder();
    }
}
