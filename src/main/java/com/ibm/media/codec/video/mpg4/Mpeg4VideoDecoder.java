/*
 * Decodes H.263 and MPEG-4 video bitstreams into the Y, Cb and Cr planes of FrameBuffer pictures.
 * decodeFrame and decodeRtpPacket point a 64-bit bit reader at a byte array and parse sequence,
 * picture, GOB or video packet headers. Macroblock rows then go to decodeIntraRow or
 * decodeInterRow, which read variable-length codes through the static lookup tables, rebuild
 * coefficients with DC and AC prediction, run inverseDct and add motion-compensated prediction
 * from the previous picture. All state lives in instance fields shared by every method: the reader
 * position, the current and reference pictures that prepareFrame swaps before each picture, and
 * per-row caches of DC, AC and motion vector predictors. setFrameFormat, reached from the volume
 * header or a picture header, must run before any macroblock is decoded because it sizes the
 * pictures and the row offset tables.
 */
package com.ibm.media.codec.video.mpg4;

import com.ibm.media.codec.video.h263.FrameBuffer;

import java.awt.Point;
import java.io.IOException;

/**
 * Instances keep every piece of decoding state in fields between calls, so each stream needs its
 * own instance.
 */
public class Mpeg4VideoDecoder {

  // Bitstream conformance checks are compiled out; the checked bits are still consumed.
  private static final boolean STRICT_CHECKS = false;

  /**
   * Index in buffer of the next byte refillBits loads; refills take four bytes at a time, so this
   * runs ahead of the bits consumed, and bytePos - (bitCount >> 3) is the first byte none of whose
   * bits has been read (with 13 bits buffered that is bytePos - 1).
   */
  public int bytePos;
  public byte[] buffer;

  /**
   * Number of bits in bitBuffer not yet consumed, held in its low bitCount bits with the next bit
   * highest; as refills add whole 32-bit words, bitCount & 7 is the number of bits left before the
   * next byte boundary, counted from the offset given to setBuffer.
   */
  public int bitCount = 0;

  /**
   * Holds at most 63 buffered bits, since refills happen only when fewer than 32 remain; bits
   * above the low bitCount are already consumed and peekBits shifts them away.
   */
  public long bitBuffer = 0L;

  /**
   * Set by decodeFrame when a stream not yet marked headerDone begins with one of two 32-bit
   * codes; with mpeg4Stream it makes setFrameFormat round the size up to whole macroblocks, and it
   * relaxes some header checks and enables extra prints.
   */
  public boolean msStream;
  /**
   * Set once decodeFrame takes the non-MPEG-4 path; after that the 32-bit probe for msStream is
   * skipped.
   */
  public boolean headerDone;
  /**
   * Set when a volume header is found and never cleared; it switches on MPEG-4 parsing everywhere
   * (DC and AC prediction, escape types, resync markers, padded reference, vector wrapping).
   */
  public boolean mpeg4Stream;
  public int spriteEnabled;
  public int spriteWarpPoints;
  /**
   * Ticks per second from the volume header; the bit length of vopTimeRes - 1 is the width of each
   * time increment field, e.g. 30 gives 29 = 11101, five bits, and 1 gives one bit because the
   * string for 0 is "0".
   */
  public int vopTimeRes;
  public float timeBase;
  public int scalabilityEnh;
  /**
   * Width of the quantizer field in VOP and video packet headers; the constructor sets 5.
   */
  public int mbNumBits;
  public int scalability;
  public int shapeType;
  public int complexityEst;
  public int interlaced;
  public int fcodeForward;
  public int fcodeBackward;
  /**
   * 1 when the volume header enables data partitioning: the row decoders then take per-macroblock
   * side information from the partition arrays instead of the bitstream. decodeVopData clears it
   * for the duration of a coding type 2 picture.
   */
  public int dataPartitioned;
  /**
   * Number of the first macroblock of the current video packet, reset to 0 by prepareFrame;
   * neighbours numbered below it are unavailable as predictors, and prevQuant is not advanced at
   * this macroblock.
   */
  public int nextResyncMb;
  /**
   * 3-bit selector read with each VOP; usesDcVlc turns it into the choice between a separate DC
   * code and an AC-coded DC.
   */
  public int intraDcVlcThr;
  /**
   * Quantizer in force before the current macroblock's own update; at a packet's first macroblock
   * it keeps the header value. usesDcVlc decides on this value, not on quantizer.
   */
  public int prevQuant;
  public int[] dcThresholds;
  public int pixelDepth;
  /**
   * Number of macroblocks in the current data-partitioned packet, counted by
   * decodePartitionedTexture; the row decoders stop when mbIndex - nextResyncMb reaches it.
   */
  public int textureCount;
  /**
   * The partition arrays from here to mvDifferences are indexed by macroblock row and column (128
   * x 128, allocated by readVolHeader), filled by decodePartitionedTexture and read back by the
   * row decoders.
   */
  public int[][] mbCodeMap;
  public int[][] dquantCodes;
  /**
   * Per block, [0] is the DC size and [1] the raw differential bits with the sign not yet applied.
   */
  public int[][][][] dcDifferentials;
  public boolean[][] acPredFlags;
  public int[][] codedBlockPatterns;
  public boolean[][] skipFlags;
  public int[][][][] mvDifferences;
  /**
   * Reconstructed DC (dc * dcScale) of each block for each macroblock column; a column's entries
   * still hold the row above until the same block of that column is redone, which is what the top
   * and top-left DC predictors rely on.
   */
  public int[][] dcCoefficients;
  /**
   * First-row AC values (level * quantizer) of each block for each column, the top predictor for
   * the macroblock below; like dcCoefficients it holds the row above until overwritten.
   */
  public int[][][] acRowCache;
  /**
   * Each block's dcCoefficients entry from just before it was overwritten, i.e. the macroblock
   * above's value; one column later these are the top-left DC predictors.
   */
  public int[] prevDcCache;
  /**
   * First-column AC values of the last block decoded at each of the six positions, the left
   * predictor for the next macroblock's matching block.
   */
  public int[][] acColumnCache;
  /**
   * Width of the level field in the low bits of a run-level table entry; the run field takes the
   * next 10 - escapeBits bits. decodeInterRow sets 4 and decodeIntraMb sets 5, each with its own
   * table set.
   */
  public int escapeBits;
  /**
   * 0 or 1, subtracted from the rounding constant of every half-pel average; only P-VOP headers
   * change it.
   */
  public int roundingType;
  public int displayTime;
  public int packetRefIdx;
  /**
   * Size code for setFrameFormat: 1, 2 and 3 choose fixed sizes, 6 keeps frameWidth and
   * frameHeight as read from a header.
   */
  public int sourceFormat;
  public int formatIndex;
  public int headerByte;
  /**
   * 0 makes decodeMbRow decode intra rows, any other value inter rows; MPEG-4 headers also read
   * different fields and marker lengths for 1 and 2.
   */
  public int vopCodingType;
  /**
   * When 1, or in MPEG-4, motion compensation reads the padded reference with lumaStride instead
   * of refFrame; it also changes the wrapping rule in wrapMvComponent.
   */
  public int altPrediction;
  public int deblockFlag;
  /**
   * Format the pictures were last allocated for; 9 matches no format setFrameFormat accepts, so it
   * forces allocation on the next picture header, and readSourceFormat sets 9 again when a custom
   * size changes.
   */
  public int currentFormat;
  /**
   * When non-zero, picture and GOB headers carry two more bits, which are skipped.
   */
  public int gobExtension;
  /**
   * Current quantizer, kept in 1..31 by clampedQuant on every delta update; it indexes
   * dequantTables and sets the DC scale.
   */
  public int quantizer;
  public int mbRowIndex;
  /**
   * One 64-entry coefficient array per block (four luma, then Cb and Cr) in raster order;
   * inverseDct overwrites it in place.
   */
  public int[][] dctCoefficients;
  /**
   * Destination plane of each of the six blocks, set by prepareFrame (Y four times, then Cb, then
   * Cr); blockOffsets and blockStrides give each block's start index and row stride.
   */
  public int[][] blockOutputs;
  public int[] blockOffsets;
  public int[] blockStrides;
  public int frameWidth;
  public int chromaWidth;
  /**
   * Eight luma rows, the offset from the upper to the lower pair of 8x8 luma blocks.
   */
  public int rowStride;
  public int frameHeight;
  /**
   * Row stride of the reference read by motion compensation: frameWidth + 32 when paddedFrame is
   * used, otherwise frameWidth; chromaStride is always half of it.
   */
  public int lumaStride;
  public int chromaStride;
  /**
   * Picture being decoded; prepareFrame swaps it with refFrame, so the last decoded picture
   * becomes the reference.
   */
  public FrameBuffer curFrame;
  /**
   * Set by isVopEnd at the last macroblock and cleared while decoding goes on; decodeRtpPacket
   * uses it with gobStarted to decide whether a timestamp change closes an unfinished picture.
   */
  public boolean vopEnded;
  public boolean gobStarted;
  public long lastTimestamp;
  public FrameBuffer refFrame;
  /**
   * refFrame with 16 replicated pixels on each luma side and 8 on each chroma side, rebuilt by
   * prepareFrame; null in the H.263 mode without altPrediction.
   */
  public FrameBuffer paddedFrame;
  /**
   * Raster number of the next macroblock; the picture is complete when it reaches mbRows *
   * mbsPerRow.
   */
  public int mbIndex;
  /**
   * mbIndex of the current row's first macroblock, so mbIndex - rowStartMb is the column used for
   * every per-column cache.
   */
  public int rowStartMb;
  public int mbsPerRow;
  /**
   * Column of the current macroblock, index into mvGrid and prevMvGrid.
   */
  public int mbColumn;
  public int mbRows;
  /**
   * True while decoding the first row after a picture, GOB or VOP header; it makes the upward
   * motion vector candidates of that row unavailable.
   */
  public boolean headerResync;
  /**
   * Index of the current macroblock's top-left pixel in curFrame.Y; chromaPos is the same in Cb
   * and Cr, and lumaRefPos and chromaRefPos are the same spot in paddedFrame.
   */
  public int lumaPos;
  public int chromaPos;
  public int lumaRefPos;
  public int chromaRefPos;
  /**
   * Per-row start indices filled by setFrameFormat, in curFrame and in paddedFrame; 36 entries cap
   * the picture at 36 macroblock rows.
   */
  public int[] rowLumaStart;
  public int[] rowChromaStart;
  public int[] rowLumaRef;
  public int[] rowChromaRef;
  /**
   * Per macroblock of the picture: 0 not coded, 1 inter, 2 intra. DC and AC predictors only take
   * intra neighbours, and the deblocking filters act on an edge when either side is above 0.
   */
  public int[] mbKinds;
  /**
   * Half-pel motion vectors of each macroblock column in the current row, four per macroblock in
   * luma block order; prevMvGrid holds the row above and the two swap at the end of each full
   * inter row.
   */
  public Point[][] mvGrid;
  public Point[][] prevMvGrid;
  /**
   * Scratch points the three getMvCandidate methods fill for predictMotionVector; an unavailable
   * candidate has only x written, so its y may be stale.
   */
  public Point mvCandA;
  public Point mvCandB;
  public Point mvCandC;
  /**
   * First-row and first-column AC values of the block being decoded, seven each, filled by
   * readBlockCoefficients and then copied into acRowCache and acColumnCache.
   */
  public int[] acHorizontal;
  public int[] acVertical;

  /**
   * Indexed by the 2-bit dquant code and added to quantizer before the clampedQuant lookup, whose
   * index is offset by 2, so the net changes are -1, -2, +1 and +2.
   */
  public static final int[] quantDeltas = new int[] { 1, 0, 3, 4 };
  /**
   * dequantTables[q][n] = q * (2n + 1) clamped to 12 bits, with n = 0 giving 0; rows cover level
   * magnitudes 0..2047.
   */
  public static final int[][] dequantTables = new int[32][2048];
  /**
   * clampedQuant[q + code value] is the new quantizer held in 1..31: quantizer 31 with code 3
   * looks up index 35, 33 clamps to 31; quantizer 1 with code 1 looks up index 1, -1 clamps to 1.
   */
  public static final int[] clampedQuant = new int[36];
  /**
   * Per-position factor multiplied into each dequantized coefficient before inverseDct; entry 0 is
   * 512, matching the << 9 applied to MPEG-4 intra DC, so dividing by it recovers the DC value.
   */
  public static final int[] coefWeights = new int[] { 512, 710, 669, 602, 512,
      402, 277, 141, 710, 985, 928, 835, 710, 558, 384, 196, 669, 928, 874,
      787, 669, 526, 362, 185, 602, 835, 787, 708, 602, 473, 326, 166, 512,
      710, 669, 602, 512, 402, 277, 141, 402, 558, 526, 473, 402, 316, 218,
      111, 277, 384, 362, 326, 277, 218, 150, 76, 141, 196, 185, 166, 141,
      111, 76, 39 };
  /**
   * Deblocking strength indexed by quantizer - 1.
   */
  public static final int[] deblockThresholds = new int[31];
  /**
   * Scan tables map the coded coefficient order to raster positions in the 8x8 block;
   * horizontalScan and verticalScan are only chosen for MPEG-4 blocks with AC prediction.
   */
  public static final int[] zigzagScan = new int[64];
  public static final int[] horizontalScan = new int[] { 0, 1, 2, 3, 8, 9, 16,
      17, 10, 11, 4, 5, 6, 7, 15, 14, 13, 12, 19, 18, 24, 25, 32, 33, 26, 27,
      20, 21, 22, 23, 28, 29, 30, 31, 34, 35, 40, 41, 48, 49, 42, 43, 36, 37,
      38, 39, 44, 45, 46, 47, 50, 51, 56, 57, 58, 59, 52, 53, 54, 55, 60, 61,
      62, 63 };
  public static final int[] verticalScan = new int[] { 0, 8, 16, 24, 1, 9, 2,
      10, 17, 25, 32, 40, 48, 56, 57, 49, 41, 33, 26, 18, 3, 11, 4, 12, 19,
      27, 34, 42, 50, 58, 35, 43, 51, 59, 20, 28, 5, 13, 6, 14, 21, 29, 36,
      44, 52, 60, 37, 45, 53, 61, 22, 30, 7, 15, 23, 31, 38, 46, 54, 62, 39,
      47, 55, 63 };
  /**
   * Indexed by the top 6 of 9 peeked bits; each value packs the macroblock type in bits 4 and up
   * and the two chroma coded-block bits in bits 0-1, and the parallel length is the code's bit
   * count.
   */
  public static final int[] mcbpcCodes = new int[64];
  public static final int[] mcbpcLengths = new int[64];
  /**
   * Indexed by 9 peeked bits for inter pictures, with the same value packing as mcbpcCodes; -1
   * entries make the callers read again.
   */
  public static final int[] mbTypeCodes = new int[512];
  public static final int[] mbTypeLengths = new int[512];
  /**
   * Indexed by 6 peeked bits; each value holds a 4-bit luma coded-block pattern in its high
   * nibble, used by intra macroblocks (>> 4), and one in its low nibble, used by inter ones, whose
   * block loop never tests the bits above.
   */
  public static final int[] cbpCodes = new int[64];
  public static final int[] cbpLengths = new int[64];
  /**
   * readMvComponent uses the large pair, indexed by the top 8 of 13 bits, when the peek is at
   * least 192, and the small pair, indexed by all 13 bits, below that.
   */
  public static final int[] mvValueLarge = new int[256];
  public static final int[] mvLengthLarge = new int[256];
  public static final int[] mvValueSmall = new int[256];
  public static final int[] mvLengthSmall = new int[256];
  /**
   * Run-level lookups for the three peek ranges of readBlockCoefficients; each entry packs level,
   * run and a 0x1000 last flag, and the value 7167 sends decoding to the escape branch. Both code
   * sets share the length tables.
   */
  public static final int[] intraLevelCodesLong = new int[112];
  public static final int[] levelLengthsLong = new int[112];
  public static final int[] intraLevelCodesMid = new int[96];
  public static final int[] levelLengthsMid = new int[96];
  public static final int[] intraLevelCodesShort = new int[120];
  public static final int[] levelLengthsShort = new int[120];
  public static final int[] interLevelCodesLong = new int[112];
  public static final int[] interLevelCodesMid = new int[96];
  public static final int[] interLevelCodesShort = new int[120];
  /**
   * Table set in use: decodeInterRow selects the intra-named set and decodeIntraMb the inter-named
   * set.
   */
  public int[] levelCodesLong;
  public int[] levelCodesMid;
  public int[] levelCodesShort;
  /**
   * Indexed by value & 0x3FF: 0..255 map to themselves, 256..511 to 255 and 512..1023, which are
   * the negatives -512..-1, to 0.
   */
  public static final int[] dctClipTable = new int[1024];
  /**
   * Indexed by value + 128, clamping inputs -128..383 to 0..255.
   */
  public static final int[] deblockClampTable = new int[512];

  static {
    // Walks the diagonals of the upper-left triangle, turning at row 0 and column 0, and fills the
    // other half by point symmetry (position p at step i gives 63 - p at step 63 - i); the table
    // begins 0, 1, 8, 16, 9, 2.
    int row = 0;
    int col = 0;
    int dir = 1;
    for (int i = 0; i < 32; i++) {
      int pos = row * 8 + col;
      zigzagScan[i] = pos;
      zigzagScan[63 - i] = 63 - pos;
      row -= dir;
      col += dir;
      if (col < 0) {
        dir = 1;
        col = 0;
      }
      if (row < 0) {
        dir = -1;
        row = 0;
      }
    }

    // Masking a signed IDCT output with 0x3FF puts negatives in the top half, which reads as 0.
    for (int i = 0; i < 1024; i++) {
      dctClipTable[i] = i < 256 ? i : (i < 512 ? 255 : 0);
    }

    for (int i = 0; i < dequantTables.length; i++) {
      for (int j = 0; j < dequantTables[i].length; j++) {
        if (j == 0) {
          dequantTables[i][j] = 0;
        } else {
          // Example: quantizer 4 and level 3 store 4 * 7 = 28; dequantize then returns 27 because
          // 4 is even.
          int val = i * (2 * j + 1);
          dequantTables[i][j] = val < -2048 ? -2048 : (val > 2047 ? 2047 : val);
        }
      }
    }

    for (int i = 0; i < clampedQuant.length; i++) {
      int q = i - 2;
      clampedQuant[i] = q < 1 ? 1 : (q > 31 ? 31 : q);
    }

    // Fills the MCBPC lookup; entry 0 is left with value and length 0.
    for (int i = 1; i < mcbpcCodes.length; i++) {
      mcbpcCodes[i] = i <= 3 ? 64 + i : (i <= 7 ? 64 : (i <= 31 ? i / 8 + 48
          : 48));
      mcbpcLengths[i] = i <= 3 ? 6 : (i <= 7 ? 4 : (i <= 31 ? 3 : 1));
    }

    // Fills the inter macroblock type lookup by ranges of the 9-bit prefix.
    for (int i = 1; i < mbTypeCodes.length; i++) {
      mbTypeCodes[i] = i <= 1 ? -1
          : i <= 4 ? 69 - i
          : i <= 5 ? 19
          : i <= 9 ? 53 - i / 2
          : i <= 11 ? 35
          : i <= 15 ? 51
          : i <= 19 ? 34
          : i <= 23 ? 33
          : i <= 27 ? 18
          : i <= 31 ? 17
          : i <= 39 ? 64
          : i <= 47 ? 3
          : i <= 63 ? 48
          : i <= 95 ? 2
          : i <= 127 ? 1
          : i <= 191 ? 32
          : i < 256 ? 16 : 0;
      mbTypeLengths[i] = i <= 5 ? 9 : i <= 11 ? 8 : i <= 31 ? 7 : i <= 47 ? 6
          : i <= 63 ? 5 : i <= 127 ? 4 : i <= 255 ? 3 : 1;
    }

    // Fills the luma coded-block pattern lookup by ranges of the 6-bit prefix.
    for (int i = 2; i < cbpCodes.length; i++) {
      cbpCodes[i] = i <= 2 ? 105
          : i <= 3 ? 150
          : i <= 5 ? 135
          : i <= 7 ? 75
          : i <= 9 ? 45
          : i <= 11 ? 30
          : i <= 15 ? 15
          : i <= 19 ? 195
          : i <= 23 ? 165
          : i <= 27 ? 225
          : i <= 31 ? 90
          : i <= 35 ? 210
          : i <= 39 ? 60
          : i <= 43 ? 180
          : i <= 47 ? 120 : 240;
      cbpLengths[i] = i <= 3 ? 6 : (i <= 11 ? 5 : (i <= 47 ? 4 : 2));
    }

    // Fills the vector code lookup for prefixes of 192 and above; the first six entries stay 0.
    for (int i = 6; i < mvValueLarge.length; i++) {
      mvValueLarge[i] = i <= 11 ? (10 - i / 2) * (1 - (i & 1) * 2)
          : i <= 15 ? 4 * (1 - (i & 2))
          : i <= 31 ? 3 * (1 - (1 & i >> 3) * 2)
          : i <= 63 ? 2 * (1 - (1 & i >> 4) * 2)
          : i < 128 ? 1 - (1 & i >> 5) * 2 : 0;
      mvLengthLarge[i] = i <= 11 ? 8 : i <= 15 ? 7 : i <= 31 ? 5 : i <= 63 ? 4
          : i <= 127 ? 3 : 1;
    }

    // Fills the vector code lookup for 13-bit prefixes below 192.
    for (int i = 0; i < mvValueSmall.length; i++) {
      mvValueSmall[i] = i < 4 ? 0
          : i == 4 ? 32
          : i == 5 ? -32
          : i <= 7 ? 31 * (1 - (i & 1) * 2)
          : i <= 31 ? (32 - (i >> 2)) * (1 - (1 & i >> 1) * 2)
          : i <= 143 ? (28 - (i >> 3)) * (1 - (1 & i >> 2) * 2)
          : (19 - (i >> 4)) * (1 - (1 & i >> 3) * 2);
      mvLengthSmall[i] = i < 4 ? 5 : i <= 7 ? 13 : i <= 31 ? 12 : i <= 143 ? 11
          : i <= 191 ? 10 : 5;
    }

    // The following loops fill the six run-level code tables and the three length tables by ranges
    // of table index.
    for (int i = 0; i < intraLevelCodesLong.length; i++) {
      intraLevelCodesLong[i] = i <= 3 ? 4225 - i * 16
          : i <= 6 ? 257 - i * 16
          : i <= 7 ? 4
          : i <= 15 ? 4225 - i / 2 * 16
          : i <= 23 ? 273 - i / 2 * 16
          : i <= 25 ? 18
          : i <= 27 ? 3
          : i <= 39 ? 193 - i / 4 * 16
          : i <= 47 ? 4097
          : i <= 79 ? 1
          : i <= 95 ? 17
          : i <= 103 ? 33 : 2;
      levelLengthsLong[i] = i <= 7 ? 7 : i <= 27 ? 6 : i <= 39 ? 5 : i <= 47 ? 4
          : i <= 79 ? 2 : i <= 95 ? 3 : 4;
    }

    for (int i = 0; i < intraLevelCodesMid.length; i++) {
      intraLevelCodesMid[i] = i <= 1 ? 9 - i
          : i <= 17 ? 4497 - i / 2 * 16
          : i <= 19 ? 4098
          : i <= 35 ? 513 - i / 2 * 16
          : i <= 39 ? 354 - i / 2 * 16
          : i <= 43 ? 27 - i / 2
          : i <= 75 ? 4529 - i / 4 * 16
          : i <= 83 ? 529 - i / 4 * 16
          : i <= 91 ? 349 - i / 4 * 15 : 5;
      levelLengthsMid[i] = i <= 1 ? 10 : (i <= 43 ? 9 : 8);
    }

    for (int i = 0; i < intraLevelCodesShort.length; i++) {
      intraLevelCodesShort[i] = i <= 3 ? 4114 - i / 2 * 15
          : i <= 7 ? 13 - i / 2
          : i <= 23 ? 4577 - i / 4 * 16
          : i <= 43 ? 242 - i / 4 * 16
          : i <= 51 ? 227 - i / 4 * 16
          : i <= 55 ? 20
          : i <= 59 ? i / 2 * 9 - 240
          : i <= 63 ? i / 2 * 16 - 111
          : i <= 71 ? i / 2 * 16 + 4049
          : i <= 72 ? 22
          : i <= 73 ? 36
          : i <= 74 ? 67
          : i <= 75 ? 83
          : i <= 76 ? 99
          : i <= 77 ? 162
          : i <= 78 ? 401
          : i <= 79 ? 417
          : i <= 87 ? i * 16 + 3345 : 7167;
      levelLengthsShort[i] = i <= 7 ? 11 : i <= 55 ? 10 : i <= 71 ? 11
          : i <= 87 ? 12 : 6;
    }

    for (int i = 0; i < interLevelCodesShort.length; i++) {
      interLevelCodesShort[i] = i <= 3 ? 4103 - i / 2
          : i <= 7 ? 24 - i / 2
          : i <= 11 ? 4162
          : i <= 15 ? 4131
          : i <= 19 ? 4101
          : i <= 23 ? 417
          : i <= 27 ? 163
          : i <= 31 ? 258
          : i <= 35 ? 131
          : i <= 43 ? 388 - i / 4 * 32
          : i <= 47 ? 39
          : i <= 55 ? 32 - i / 4
          : i <= 59 ? i / 2 - 5
          : i <= 61 ? 40
          : i <= 63 ? 290
          : i <= 67 ? i / 2 * 32 + 3170
          : i <= 71 ? i / 2 * 32 + 3489
          : i <= 74 ? i - 47
          : i <= 75 ? 41
          : i <= 76 ? 195
          : i <= 77 ? 42
          : i <= 78 ? 69
          : i <= 79 ? 227
          : i <= 80 ? 449
          : i <= 81 ? 4104
          : i <= 83 ? 32 * i + 1634
          : i <= 87 ? i * 32 + 1953 : 7167;
    }

    for (int i = 0; i < interLevelCodesMid.length; i++) {
      interLevelCodesMid[i] = i <= 1 ? 18 - i
          : i <= 11 ? 4577 - 32 * (i / 2)
          : i <= 13 ? 4130
          : i <= 15 ? 4100
          : i <= 19 ? 641 - 32 * (i / 2)
          : i <= 25 ? 546 - 32 * (i / 2)
          : i <= 29 ? 515 - 32 * (i / 2)
          : i <= 33 ? 53 - i / 2
          : i <= 35 ? 16
          : i <= 37 ? 130
          : i <= 43 ? 34 - i / 2
          : i <= 55 ? 4705 - 32 * (i / 4)
          : i <= 59 ? 4099
          : i <= 71 ? 801 - 32 * (i / 4)
          : i <= 75 ? 4385
          : i <= 79 ? 98
          : i <= 83 ? 36 : 33 - i / 4;
    }

    for (int i = 0; i < interLevelCodesLong.length; i++) {
      interLevelCodesLong[i] = i <= 1 ? 4225 - 32 * i
          : i <= 2 ? 193
          : i <= 3 ? 4257
          : i <= 4 ? 225
          : i <= 5 ? 66
          : i <= 6 ? 35
          : i <= 7 ? 9
          : i <= 9 ? 4098
          : i <= 11 ? 161
          : i <= 15 ? 4353 - 32 * (i / 2)
          : i <= 19 ? 385 - 32 * (i / 2)
          : i <= 23 ? 18 - i / 2
          : i <= 25 ? 34
          : i <= 27 ? 6
          : i <= 31 ? 65
          : i <= 39 ? 13 - i / 4
          : i <= 47 ? 4097
          : i <= 95 ? (i / 16 - 1) / 2
          : i <= 103 ? 33 : 3;
    }

    // Deblocking strengths for quantizers 1 to 31.
    for (int i = 0; i < 31; i++) {
      deblockThresholds[i] = i < 6 ? (i >> 1) + 1 : (i < 9 ? 4 : (i < 13
          ? i + 1 >> 1 : (i + 2) / 3 + 2));
    }

    // Clamp table for the filtered edge pixels.
    for (int i = 0; i < 512; i++) {
      deblockClampTable[i] = i < 128 ? 0 : (i < 384 ? i - 128 : 255);
    }
  }

  public Mpeg4VideoDecoder() {
  }

  /**
   * Appends the next four bytes of buffer, big-endian, below the bits still held; callers refill
   * only when fewer than 32 bits remain, so no unread bit is shifted out. Reading past the end of
   * buffer throws ArrayIndexOutOfBoundsException.
   */
  private final void refillBits() {
    bitBuffer <<= 32;
    // The first byte needs no mask because << 24 pushes its sign-extended bits out of the int.
    int word = buffer[bytePos++] << 24 | (buffer[bytePos++] & 0xFF) << 16
        | (buffer[bytePos++] & 0xFF) << 8 | buffer[bytePos++] & 0xFF;
    // The unsigned conversion keeps a set top bit of word from spreading over the bits already
    // held.
    bitBuffer |= word & 0xFFFFFFFFL;
    bitCount += 32;
  }

  /**
   * n must be 1 to 32; the result is unsigned except that n = 32 may return a negative int.
   */
  public final int readBits(int n) {
    int value = peekBits(n);
    bitCount -= n;
    return value;
  }

  /**
   * Discards buffered bits; setBuffer alone keeps them, so this must precede a switch to new input
   * for reading to start exactly at the new offset.
   */
  public final void resetBitCount() {
    bitCount = 0;
  }

  /**
   * The left shift by 64 - bitCount drops consumed bits, the unsigned right shift by 64 - n keeps
   * the top n; with bitCount 40 and n 8 the result is buffered bits 39..32. n must be 1 to 32.
   */
  public final int peekBits(int n) {
    if (bitCount < n) {
      refillBits();
    }
    return (int) (bitBuffer << 64 - bitCount >>> 64 - n);
  }

  /**
   * Leaves bitCount untouched, so bits already buffered from earlier input are returned before
   * src's bytes.
   */
  public final void setBuffer(byte[] src, int pos) {
    buffer = src;
    bytePos = pos;
  }

  /**
   * Consumes first and refills after: when bitCount goes negative, refillBits adds 32 bits and the
   * deficit is taken from the top of the new word. n must not exceed 32 + bitCount.
   */
  public final void skipBits(int n) {
    bitCount -= n;
    if (bitCount < 0) {
      refillBits();
    }
  }

  /**
   * Sets defaults and allocates per-row caches at fixed sizes: 88 macroblock columns of vectors,
   * 128 columns of DC and AC records, 36 row offsets and 2048 macroblock kinds, which
   * setFrameFormat checks sizes against. The pictures are allocated later by setFrameFormat.
   */
  public Mpeg4VideoDecoder(int cacheSize) {
    this();
    msStream = false;
    headerDone = false;
    mpeg4Stream = false;
    spriteEnabled = 0;
    spriteWarpPoints = 0;
    vopTimeRes = 0;
    timeBase = 0.0F;
    scalabilityEnh = 0;
    mbNumBits = 5;
    scalability = 0;
    interlaced = 0;
    fcodeForward = 1;
    dataPartitioned = 0;
    dcThresholds = new int[] { 13, 15, 17, 19, 21, 23 };
    pixelDepth = 8;
    textureCount = 0;
    escapeBits = 4;
    roundingType = 0;
    altPrediction = 0;
    quantizer = 0;
    blockOutputs = new int[6][];
    blockOffsets = new int[6];
    gobStarted = false;
    lastTimestamp = 0L;
    acHorizontal = new int[7];
    acVertical = new int[7];
    // 9 matches no accepted format, so the first picture header always calls setFrameFormat.
    currentFormat = 9;
    gobStarted = false;
    displayTime = 0;
    dctCoefficients = new int[6][64];
    blockStrides = new int[6];
    mvGrid = new Point[88][4];
    prevMvGrid = new Point[88][4];

    for (int r = 0; r < 88; r++) {
      for (int c = 0; c < 4; c++) {
        mvGrid[r][c] = new Point(0, 0);
        prevMvGrid[r][c] = new Point(0, 0);
      }
    }

    mvCandA = new Point(0, 0);
    mvCandB = new Point(0, 0);
    mvCandC = new Point(0, 0);
    dcCoefficients = new int[128][6];
    acRowCache = new int[128][6][7];
    prevDcCache = new int[6];
    acColumnCache = new int[6][7];
    rowLumaStart = new int[36];
    rowChromaStart = new int[36];
    rowLumaRef = new int[36];
    rowChromaRef = new int[36];
    mbKinds = new int[2048];
    levelCodesLong = intraLevelCodesLong;
    levelCodesMid = intraLevelCodesMid;
    levelCodesShort = intraLevelCodesShort;
  }

  /**
   * Predicts a one-vector macroblock (16x16 luma, 8x8 Cb and Cr) from mvGrid slot 0, in half-pel
   * units: the vector is limited to the reference area, split per axis into whole pixels and a
   * half-pel flag, and the flags choose copy, two-sample or four-sample averaging.
   */
  private final void compensateMacroblock() {
    int mvX = mvGrid[mbColumn][0].x;
    int mvY = mvGrid[mbColumn][0].y;

    // MPEG-4 keeps the reference block inside paddedFrame; curRow and curCol are the macroblock's
    // position in the padded plane. With frameWidth 176 the first macroblock has curCol 16, so mvX
    // -50 becomes -32 and the copy starts at padded column 0.
    if (mpeg4Stream) {
      int curRow = lumaRefPos / lumaStride;
      int curCol = lumaRefPos - curRow * lumaStride;

      if (2 * curCol + mvX < 0) {
        mvX = -curCol * 2;
      } else if (2 * curCol + mvX > 2 * (frameWidth + 32)) {
        mvX = 2 * (frameWidth + 32 - curCol) - 32;
      }
      if (2 * curRow + mvY < 0) {
        mvY = -curRow * 2;
      } else if (2 * curRow + mvY > 2 * (frameHeight + 32)) {
        mvY = 2 * (frameHeight + 32 - curRow) - 32;
      }
    } else {
      if (mvX < -32 && mbColumn == 0) {
        mvX = -32;
      } else if (mvX > 32 && mbColumn == mbsPerRow - 1) {
        mvX = 32;
      }
      if (mvY < -32 && mbRowIndex == 0) {
        mvY = -32;
      } else if (mvY > 32 && mbRowIndex == mbRows - 1) {
        mvY = 32;
      }
    }

    int pixX = mvX >> 1;
    int fracX = mvX & 1;
    int pixY = mvY >> 1;
    int fracY = mvY & 1;

    int[] dstPlane = curFrame.Y;
    int dstPos = lumaPos;
    int[] refPlane;
    int refPos;
    // Without padding the unpadded refFrame is addressed with frameWidth; setFrameFormat sets
    // lumaStride to frameWidth in that mode, so the copy routines' strides still agree.
    if (altPrediction == 0 && !mpeg4Stream) {
      refPlane = refFrame.Y;
      refPos = lumaPos + pixY * frameWidth + pixX;
    } else {
      refPlane = paddedFrame.Y;
      refPos = lumaRefPos + pixY * lumaStride + pixX;
    }

    // Half-pel in both axes averages four samples, in neither a plain copy, otherwise two samples
    // one column or one row apart.
    if (fracX != 0 && fracY != 0) {
      interpolate16x16Both(refPlane, refPos, dstPlane, dstPos);
    } else if (fracX == 0 && fracY == 0) {
      copyBlock16x16(refPlane, refPos, dstPlane, dstPos);
    } else {
      interpolate16x16Mixed(refPlane, refPos, dstPlane, dstPos, fracX, fracY);
    }

    // chroma vectors are half the luma vectors
    fracX |= pixX & 1;
    // Example: mvX 6 (3 pixels) gives chroma pixX 1 with the half-pel flag set, 1.5 pixels; mvX 5
    // (2.5 pixels) gives chroma pixX 1 and fracX 1 as well.
    pixX >>= 1;
    fracY |= pixY & 1;
    pixY >>= 1;

    int[] dstCr = curFrame.Cr;
    int cDstPos = chromaPos;
    int[] dstCb = curFrame.Cb;
    int[] cRefCr;
    int cRefOff;
    int[] cRefCb;
    if (altPrediction == 0 && !mpeg4Stream) {
      cRefCr = refFrame.Cr;
      cRefOff = chromaPos + pixY * chromaWidth + pixX;
      cRefCb = refFrame.Cb;
    } else {
      cRefCr = paddedFrame.Cr;
      cRefOff = chromaRefPos + pixY * chromaStride + pixX;
      cRefCb = paddedFrame.Cb;
    }

    if (fracX != 0 && fracY != 0) {
      interpolate8x8Both(cRefCr, cRefOff, dstCr, cDstPos, chromaStride,
          chromaWidth);
      interpolate8x8Both(cRefCb, cRefOff, dstCb, cDstPos, chromaStride,
          chromaWidth);
    } else if (fracX == 0 && fracY == 0) {
      copyBlock8x8(cRefCr, cRefOff, dstCr, cDstPos, chromaStride, chromaWidth);
      copyBlock8x8(cRefCb, cRefOff, dstCb, cDstPos, chromaStride, chromaWidth);
    } else {
      interpolate8x8Mixed(cRefCr, cRefOff, dstCr, cDstPos, fracX, fracY,
          chromaStride, chromaWidth);
      interpolate8x8Mixed(cRefCb, cRefOff, dstCb, cDstPos, fracX, fracY,
          chromaStride, chromaWidth);
    }
  }

  /**
   * Adds the prediction to the decoded difference and wraps the sum into the vector range. MPEG-4
   * uses [-32 * fCode, 32 * fCode - 1]: with fCode 1, pred 30 and cur 5 give 35, wrapped to -29.
   * Without altPrediction ((sum + 96) & 63) - 32 wraps the same way (131 & 63 = 3, 3 - 32 = -29);
   * with it only predictors of 33 and up, or -32 and below, reduce the sum modulo 64 on the
   * predictor's side.
   */
  private final int wrapMvComponent(int cur, int pred, int fCode) {
    if (mpeg4Stream) {
      final int wrapMax = 32 * fCode - 1;
      final int wrapMin = -32 * fCode;
      final int wrapRange = 64 * fCode;
      int v = pred + cur;
      if (v < wrapMin) {
        v += wrapRange;
      }
      if (v > wrapMax) {
        v -= wrapRange;
      }
      return v;
    }
    return altPrediction == 0 ? (cur + pred + 96 & 0x3F) - 32
        : (pred >= 33 ? cur + pred & 0x3F
            : pred <= -32 ? -(-(cur + pred) & 0x3F) : cur + pred);
  }

  /**
   * Destination steps by frameWidth and source by lumaStride, so it serves both the padded and the
   * unpadded reference.
   */
  private final void copyBlock16x16(int[] src, int srcPos, int[] dst,
      int dstPos) {
    final int dstStride = frameWidth;
    final int srcStride = lumaStride;
    for (int i = 0; i < 16; i++) {
      System.arraycopy(src, srcPos, dst, dstPos, 16);
      dstPos += dstStride;
      srcPos += srcStride;
    }
  }

  private final void copyBlock8x8(int[] src, int srcPos, int[] dst, int dstPos,
      int srcStride, int dstStride) {
    for (int i = 0; i < 8; i++) {
      System.arraycopy(src, srcPos, dst, dstPos, 8);
      dstPos += dstStride;
      srcPos += srcStride;
    }
  }

  /**
   * Writes src, width x height packed, into dst with pad extra rows and columns on every side at
   * the given stride, each border pixel repeating the nearest picture pixel. Order matters: data
   * rows, then their left and right margins, then the top and bottom corner runs copied from the
   * first and last data rows' margins, then the top and bottom centre runs. stride must be at
   * least width + 2 * pad.
   */
  private final void padFrameBorders(int[] src, int[] dst, int width,
      int height, int stride, int pad) {
    final int dataSize = width * height;
    // totalSize covers height + 2 * pad rows and dataStride one band of pad rows: luma 176x144
    // with pad 16 and stride 208 gives dataStride 3328 and totalSize 208 * 176 = 36608.
    final int totalSize = stride * (height + (pad << 1));
    final int dataStride = stride * pad;
    int i = 0;
    // Data rows start pad rows down and pad columns in.
    int foff = dataStride + pad;
    while (i < dataSize) {
      System.arraycopy(src, i, dst, foff, width);
      i += width;
      foff += stride;
    }
    int foff2 = dataStride;
    int i2 = 0;
    // Left and right margins of each data row repeat its first and last pixel.
    for (; foff2 < totalSize - dataStride; foff2 += stride) {
      for (int e = 0; e < pad; e++) {
        dst[foff2 + e] = src[i2];
        dst[foff2 + width + pad + e] = src[i2 + width - 1];
      }
      i2 += width;
    }

    // Each top band row takes the first data row's margins, which already hold its corner pixels.
    for (int e = 0; e < dataStride; e += stride) {
      System.arraycopy(dst, dataStride, dst, e, pad);
      System.arraycopy(dst, dataStride + width + pad, dst, e + width + pad, pad);
    }

    // Each bottom band row takes the last data row's margins the same way.
    for (int e = totalSize - dataStride; e < totalSize; e += stride) {
      System.arraycopy(dst, totalSize - dataStride - stride, dst, e, pad);
      System.arraycopy(dst, totalSize - dataStride - pad, dst, e + width + pad,
          pad);
    }

    // The centre of each top band row copies the first data row and the matching bottom band row,
    // at e + totalSize - dataStride, the last data row.
    for (int e = pad; e < dataStride + pad; e += stride) {
      System.arraycopy(dst, dataStride + pad, dst, e, width);
      System.arraycopy(dst, (totalSize - dataStride - stride) + pad, dst, e
          + (totalSize - dataStride), width);
    }
  }

  /**
   * Returns 1 after an MPEG-4 VOP is parsed and decoded, 0 when an MPEG-4 header throws, and
   * otherwise decodeVop's code (0 when an IOException is caught); other exceptions in the
   * non-MPEG-4 path propagate. A call whose data starts with a volume header also decodes the
   * first VOP, because the second mpeg4Stream block runs after the first.
   */
  public final int decodeFrame(byte[] input, int offset, boolean wholePicture) {
    setBuffer(input, offset);
    // Checked only until the first non-MPEG-4 call sets headerDone; the matched code is consumed.
    if (!headerDone && (peekBits(32) == 0x00000101 || peekBits(32) == 0x00000100)) {
      msStream = true;
      System.out.println("Microsoft encoded stream, SC:"
          + Integer.toHexString(readBits(32)));
    }
    // A 28-bit prefix whose remaining four bits readVolHeader skips starts MPEG-4 parsing, which
    // then stays on for every later call.
    if (peekBits(28) == 0x00000012) {
      mpeg4Stream = true;
      try {
        readVolHeader();
        alignToByte();
        while (peekBits(32) == 0x000001B2) {
          skipUserData();
        }
        if (spriteEnabled == 1 && spriteWarpPoints == 0) {
          readVopHeader();
        }
        if (peekBits(32) == 0x000001B3) {
          readGroupOfVop();
        }
      } catch (Exception ex) {
        System.out.println(ex.toString());
        return 0;
      }
    }

    // Each MPEG-4 call decodes one VOP, preceded by an optional group header.
    if (mpeg4Stream) {
      try {
        if (peekBits(32) == 0x000001B3) {
          readGroupOfVop();
        }
        readVopHeader();
        return 1;
      } catch (Exception ex) {
        System.out.println(ex.toString());
        return 0;
      }
    }
    try {
      // headerDone stops the msStream probe on later calls.
      headerDone = true;
      return decodeVop(wholePicture);
    } catch (IOException err) {
      System.out.println("Exception:" + err);
      return 0;
    }
  }

  /**
   * Decodes one RTP payload whose header fields are read from params at paramOffset; only type 0
   * is decoded and types 1 and 2 return 2. Returns 1 when a picture completes (including one
   * closed by a timestamp change, and when no picture or GOB start is found), 2 on any exception,
   * otherwise the status of the first decodeVop(false).
   */
  public final int decodeRtpPacket(byte[] input, int inputOffset,
      int inputLen, byte[] params, int paramOffset, long timestamp) {

    int type = getRtpPictureType(params, paramOffset);
    getRtpStartBit(params, paramOffset);
    getRtpEndBit(params, paramOffset);
    getRtpSourceFormat(params, paramOffset);
    int status = 0;

    bytePos = inputOffset;
    if (type == 0) {
      boolean endOfPicture = false;
      // A new non-zero timestamp while a GOB is open means the previous picture gets no more data:
      // it is marked ended, takes the temporal reference from params when that is non-zero, and
      // the call returns 1 after consuming this packet.
      if (!vopEnded && gobStarted && timestamp != lastTimestamp
          && timestamp != 0L) {
        packetRefIdx = getRtpTemporalRef(params, paramOffset);
        if (packetRefIdx != 0) {
          displayTime = packetRefIdx;
        }
        vopEnded = true;
        gobStarted = false;
        endOfPicture = true;
      }
      lastTimestamp = timestamp;
      // Runs while the first fully unread byte lies before the payload end; once a decodeVop call
      // returns non-zero, later iterations only call readPictureHeader, and only while no GOB is
      // open.
      while (bytePos - (bitCount >> 3) < inputLen + inputOffset) {
        try {
          setBuffer(input, bytePos);
          // 3 means no picture or GOB start was found while no GOB was open.
          if (!gobStarted && readPictureHeader() == 3) {
            return 1;
          }
          if (status == 0) {
            status = decodeVop(false);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          System.out
              .println("[H263Decodeer::decodeRtpPacket] returning H263_RC_PICTURE_FORMAT_NOT_SUPPORTED");
          return 2;
        }
      }
      if (endOfPicture) {
        return 1;
      }
      return status;
    }
    if (type == 1) {
      return 2;
    }
    return 2;
  }

  /**
   * Peeks 6 bits but consumes only the code's own length.
   */
  private final int readCodedBlockPattern() {
    final int code = peekBits(6);
    final int value = cbpCodes[code];
    skipBits(cbpLengths[code]);
    return value;
  }

  /**
   * Decodes run-level events for one block from scan position coefStart until one carries the last
   * flag, storing dequantized, weighted coefficients in dctCoefficients[blockIdx]. mbMode 3 or
   * above counts as intra: it selects the intra escape limits and keeps a coefficient at position
   * 0 as a raw level. In MPEG-4 it applies AC prediction in the direction given by predDirection
   * (true: the first column, from the left) and records the block's first row and column for later
   * predictors.
   */
  private final void readBlockCoefficients(int coefStart, int blockIdx,
      boolean acPredEnabled, boolean predDirection, int mbMode)
      throws IOException {
    int level = 0;
    int run = 0;
    int isLast = 0;
    int[] scanTable = zigzagScan;
    int[] blockCoefs = dctCoefficients[blockIdx];
    // MPEG-4 blocks reset the AC records; with AC prediction, predicting the first column uses
    // verticalScan and the first row horizontalScan.
    if (mpeg4Stream) {
      // 63489 marks an AC predictor that was not set by a decoded coefficient
      for (int k = 0; k < 7; k++) {
        acHorizontal[k] = 63489;
        acVertical[k] = 63489;
      }
      if (acPredEnabled) {
        scanTable = predDirection ? verticalScan : horizontalScan;
      }
    }
    // Positions before coefStart keep their values, so a DC already stored by decodeIntraMb
    // survives.
    for (int k = coefStart; k < 64; k++) {
      blockCoefs[k] = 0;
    }
    // idx is the scan position before the next event; starting at coefStart - 1 lets run 0 land on
    // coefStart.
    int idx = coefStart - 1;
    do {
      // One 13-bit peek picks the table by range: 1024 and up index (ctx >> 6) - 16, 0..111; 256
      // to 1023 index (ctx >> 3) - 32, 0..95; lower values (ctx >> 1) - 8.
      int ctx = peekBits(13);
      int vlcCode;
      int vlcLength;
      if (ctx >= 1024) {
        int entryIdx = (ctx >> 6) - 16;
        vlcCode = levelCodesLong[entryIdx];
        vlcLength = levelLengthsLong[entryIdx];
      } else if (ctx >= 256) {
        int entryIdx = (ctx >> 3) - 32;
        vlcCode = levelCodesMid[entryIdx];
        vlcLength = levelLengthsMid[entryIdx];
      } else {
        int entryIdx = (ctx >> 1) - 8;
        vlcCode = levelCodesShort[entryIdx];
        vlcLength = levelLengthsShort[entryIdx];
      }
      // The code and one sign bit are consumed; the sign is the bit right after the code inside
      // the 13-bit peek, at bit 12 - vlcLength.
      skipBits(vlcLength + 1);
      if (vlcCode != 7167) {
        // With escapeBits 4, entry bits 0-3 are the level magnitude, bits 4-9 the run and 0x1000
        // the last flag; with 5, the level takes bits 0-4 and the run bits 5-9.
        level = (ctx >> 12 - vlcLength & 1) != 0 ? -(vlcCode & (1 << escapeBits) - 1)
            : vlcCode & (1 << escapeBits) - 1;
        run = vlcCode >> escapeBits & (1 << 10 - escapeBits) - 1;
        isLast = vlcCode & 0x1000;
      } else if (mpeg4Stream) {
        if (peekBits(1) == 0) {
          // escape type 1: level offset
          skipBits(1);
          int ctx2 = peekBits(13);
          int vlcCode2;
          int vlcLength2;
          if (ctx2 >= 1024) {
            int entryIdx2 = (ctx2 >> 6) - 16;
            vlcCode2 = levelCodesLong[entryIdx2];
            vlcLength2 = levelLengthsLong[entryIdx2];
          } else if (ctx2 >= 256) {
            int entryIdx2 = (ctx2 >> 3) - 32;
            vlcCode2 = levelCodesMid[entryIdx2];
            vlcLength2 = levelLengthsMid[entryIdx2];
          } else {
            int entryIdx2 = (ctx2 >> 1) - 8;
            vlcCode2 = levelCodesShort[entryIdx2];
            vlcLength2 = levelLengthsShort[entryIdx2];
          }
          skipBits(vlcLength2 + 1);
          int baseLevel = (ctx2 >> 12 - vlcLength2 & 1) != 0 ? -(vlcCode2 & (1 << escapeBits) - 1)
              : vlcCode2 & (1 << escapeBits) - 1;
          run = vlcCode2 >> escapeBits & (1 << 10 - escapeBits) - 1;
          isLast = vlcCode2 & 0x1000;
          // The table level is pushed past the table's range for its run: in a macroblock with
          // mbMode 3 or above, last 0 and run 1, a table level of 2 becomes 2 + 10 = 12.
          level = (baseLevel >= 0 ? 1 : -1)
              * (Math.abs(baseLevel) + getLevelOffset(isLast, Math.abs(run), mbMode));
        } else if (peekBits(2) == 2) {
          // escape type 2: run offset
          skipBits(2);
          int ctx2 = peekBits(13);
          int vlcCode2;
          int vlcLength2;
          if (ctx2 >= 1024) {
            int entryIdx2 = (ctx2 >> 6) - 16;
            vlcCode2 = levelCodesLong[entryIdx2];
            vlcLength2 = levelLengthsLong[entryIdx2];
          } else if (ctx2 >= 256) {
            int entryIdx2 = (ctx2 >> 3) - 32;
            vlcCode2 = levelCodesMid[entryIdx2];
            vlcLength2 = levelLengthsMid[entryIdx2];
          } else {
            int entryIdx2 = (ctx2 >> 1) - 8;
            vlcCode2 = levelCodesShort[entryIdx2];
            vlcLength2 = levelLengthsShort[entryIdx2];
          }
          skipBits(vlcLength2 + 1);
          level = (ctx2 >> 12 - vlcLength2 & 1) != 0 ? -(vlcCode2 & (1 << escapeBits) - 1)
              : vlcCode2 & (1 << escapeBits) - 1;
          int baseRun = vlcCode2 >> escapeBits & (1 << 10 - escapeBits) - 1;
          isLast = vlcCode2 & 0x1000;
          // The run is pushed past the table's range for its level, plus one: with mbMode below 3,
          // last 0 and level 2, a table run of 1 becomes 1 + 10 + 1 = 12.
          run = baseRun + getRunOffset(isLast, Math.abs(level), mbMode) + 1;
        } else if (peekBits(2) == 3) {
          // escape type 3: fixed length code
          skipBits(2);
          // Fixed-length form: one last bit, six run bits, a marker, twelve level bits in two's
          // complement, a marker.
          isLast = readBits(1);
          run = readBits(6);
          int markerA = readBits(1);
          if (STRICT_CHECKS && markerA != 1) {
            throw new IOException("Marker bit is missing before LEVEL");
          }
          level = readBits(12);
          // Sign-extends the 12-bit level: 4095 becomes -1.
          if (level >>> 11 == 1) {
            level -= 4096;
          }
          int markerB = readBits(1);
          if (STRICT_CHECKS && markerB != 1) {
            throw new IOException("Marker bit is missing after LEVEL");
          }
        }
      } else {
        // Non-MPEG-4 escape: 15 bits with last in bit 14, run in bits 8-13 and a signed 8-bit
        // level in bits 0-7; raw 0x41FF gives last set, run 1 and level -1.
        int raw = readBits(15);
        level = raw << 24 >> 24;
        run = raw >> 8 & 0x3F;
        isLast = raw & 0x4000;
      }
      // Precedence makes this (idx + run + 1) & 63, which keeps the position within the 64-entry
      // scan table.
      idx = idx + (run + 1) & 0x3F;
      int acPosition = scanTable[idx];
      if (level != 0) {
        // Prediction only touches the predicted row (positions 1-7, predDirection false) or column
        // (8, 16 ... 56, predDirection true); the stored predictor, a level times its own
        // quantizer, is rescaled to this block's quantizer with divideRounded.
        if (mpeg4Stream) {
          if (acPredEnabled
              && (acPosition >= 1 && acPosition <= 7 && !predDirection
                  || (acPosition & 7) == 0 && acPosition != 0 && predDirection)) {
            level += divideRounded(getAcPredictor(blockIdx, acPosition,
                predDirection), quantizer);
          }

          // Levels are held to the 12-bit range after prediction.
          level = level > 2047 ? 2047 : (level < -2048 ? -2048 : level);

          // Records level * quantizer so a neighbour with a different quantizer can rescale it.
          if (acPosition >= 1 && acPosition <= 7) {
            acHorizontal[acPosition - 1] = level * quantizer;
          }
          if ((acPosition & 7) == 0 && acPosition != 0) {
            acVertical[acPosition / 8 - 1] = level * quantizer;
          }
        }
        if (level != 0) {
          // An intra coefficient at position 0 is an AC-coded DC; decodeIntraMb adds the DC
          // predictor and scales it, so it stays a raw level here.
          if (acPosition == 0 && mbMode >= 3) {
            blockCoefs[acPosition] = level;
          } else {
            blockCoefs[acPosition] = dequantize(level) * coefWeights[acPosition];
          }
        }
      }
    } while (isLast == 0);

    // Row or column positions that got no coded coefficient still receive the predicted value
    // alone.
    if (mpeg4Stream && acPredEnabled) {
      if (predDirection) {
        for (int k = 0; k < 7; k++) {
          if (acVertical[k] == 63489) {
            int acPred = getAcPredictor(blockIdx, 8 * (k + 1), predDirection);
            if (acPred != 0) {
              acVertical[k] = divideRounded(acPred, quantizer) * quantizer;
              blockCoefs[8 * (k + 1)] += dequantize(divideRounded(acPred,
                  quantizer)) * coefWeights[8 * (k + 1)];
            }
          }
        }
      } else {
        for (int k = 0; k < 7; k++) {
          if (acHorizontal[k] == 63489) {
            int acPred = getAcPredictor(blockIdx, k + 1, predDirection);
            if (acPred != 0) {
              acHorizontal[k] = divideRounded(acPred, quantizer) * quantizer;
              blockCoefs[k + 1] += dequantize(divideRounded(acPred, quantizer))
                  * coefWeights[k + 1];
            }
          }
        }
      }
    }

    // Sentinels left in the records become 0 before saving: the first row goes to acRowCache for
    // the macroblock below, the first column to acColumnCache for the next block to the right.
    if (mpeg4Stream) {
      for (int k = 0; k < 7; k++) {
        acHorizontal[k] = acHorizontal[k] == 63489 ? 0 : acHorizontal[k];
        acRowCache[mbIndex - rowStartMb][blockIdx][k] = acHorizontal[k];
        acVertical[k] = acVertical[k] == 63489 ? 0 : acVertical[k];
        acColumnCache[blockIdx][k] = acVertical[k];
      }
    }
  }

  /**
   * Decodes macroblocks of an inter picture from mbIndex to the row end, stopping early at a
   * resync marker or, in data-partitioned mode, when the packet's textureCount macroblocks are
   * done. Each macroblock is not coded (copied from the reference with zero vectors), inter with
   * one or four vectors (predicted, compensated, residual added by inverseDct), or intra through
   * decodeIntraMb. Only a completed row swaps mvGrid and prevMvGrid, clears headerResync and
   * advances mbRowIndex; after an early return the next call resumes the row.
   */
  private final void decodeInterRow() throws IOException {
    int cbPattern = 0;
    // Positions are reloaded only at a row start, so an interrupted row continues where it
    // stopped.
    if (mbIndex == rowStartMb) {
      lumaPos = rowLumaStart[mbRowIndex];
      chromaPos = rowChromaStart[mbRowIndex];
      lumaRefPos = rowLumaRef[mbRowIndex];
      chromaRefPos = rowChromaRef[mbRowIndex];
    }
    while (mbIndex < rowStartMb + mbsPerRow) {
      if (dataPartitioned == 0 && atResyncMarker()) {
        return;
      }
      mbColumn = mbIndex - rowStartMb;
      int isNotCoded;
      // Repeats while readMbType returns -1, a code that carries no macroblock.
      do {
        if (dataPartitioned == 0) {
          isNotCoded = readBits(1);
        } else {
          isNotCoded = skipFlags[mbIndex / mbsPerRow][mbIndex - rowStartMb] ? 1 : 0;
        }
        if (isNotCoded != 0) {
          // The not-coded copy uses zero motion, from refFrame or from the padded reference
          // depending on mode.
          if (altPrediction == 0 && !mpeg4Stream) {
            copyBlock16x16(refFrame.Y, lumaPos, curFrame.Y, lumaPos);
            copyBlock8x8(refFrame.Cr, chromaPos, curFrame.Cr, chromaPos,
                chromaStride, chromaWidth);
            copyBlock8x8(refFrame.Cb, chromaPos, curFrame.Cb, chromaPos,
                chromaStride, chromaWidth);
          } else {
            copyBlock16x16(paddedFrame.Y, lumaRefPos, curFrame.Y, lumaPos);
            copyBlock8x8(paddedFrame.Cr, chromaRefPos, curFrame.Cr, chromaPos,
                chromaStride, chromaWidth);
            copyBlock8x8(paddedFrame.Cb, chromaRefPos, curFrame.Cb, chromaPos,
                chromaStride, chromaWidth);
          }

          // Zero vectors are recorded so neighbours predicting from this macroblock use 0.
          mvGrid[mbColumn][3].x = 0;
          mvGrid[mbColumn][2].x = 0;
          mvGrid[mbColumn][1].x = 0;
          mvGrid[mbColumn][0].x = 0;
          mvGrid[mbColumn][3].y = 0;
          mvGrid[mbColumn][2].y = 0;
          mvGrid[mbColumn][1].y = 0;
          mvGrid[mbColumn][0].y = 0;
          lumaPos += 16;
          chromaPos += 8;
          lumaRefPos += 16;
          chromaRefPos += 8;
          // Except at a packet's first macroblock, prevQuant follows quantizer here and in the
          // branches below, so usesDcVlc always sees the value before a macroblock's own change.
          if (mbIndex != nextResyncMb) {
            prevQuant = quantizer;
          }
          break;
        }

        if (dataPartitioned == 0) {
          cbPattern = readMbType();
        } else {
          cbPattern = mbCodeMap[mbIndex / mbsPerRow][mbIndex - rowStartMb];
        }
      } while (cbPattern == -1);

      // prevDcCache is refreshed for skipped and inter macroblocks too, so the next column's
      // top-left DC predictors still come from the row above.
      if (isNotCoded != 0) {
        mbKinds[mbIndex] = 0;
        for (int blockCount = 0; blockCount < 6; blockCount++) {
          prevDcCache[blockCount] = dcCoefficients[mbIndex - rowStartMb][blockCount];
        }
      } else {
        // Type below 3 is inter (2 with four vectors, 1 with dquant); 3 and 4 are intra, 4 with
        // dquant.
        int mbType = cbPattern >> 4;
        // Block order: upper-left, upper-right, lower-left, lower-right luma, then Cb and Cr at
        // the same chroma position.
        blockOffsets[0] = lumaPos;
        blockOffsets[1] = blockOffsets[0] + 8;
        blockOffsets[2] = blockOffsets[0] + rowStride;
        blockOffsets[3] = blockOffsets[2] + 8;
        blockOffsets[4] = chromaPos;
        blockOffsets[5] = chromaPos;

        if (mbType < 3) {
          mbKinds[mbIndex] = 1;
          int codedBlocks;
          if (dataPartitioned == 0) {
            codedBlocks = readCodedBlockPattern();
          } else {
            codedBlocks = codedBlockPatterns[mbIndex / mbsPerRow][mbIndex - rowStartMb];
          }
          if (mbType == 1) {
            if (mbIndex != nextResyncMb) {
              prevQuant = quantizer;
            }
            if (dataPartitioned == 0) {
              // Example: quantizer 10 with code 2 reads clampedQuant[13], giving 11.
              quantizer = clampedQuant[quantizer + quantDeltas[peekBits(2)]];
              skipBits(2);
            } else {
              quantizer = clampedQuant[quantizer
                  + quantDeltas[dquantCodes[mbRowIndex][mbIndex - rowStartMb]]];
            }
          } else if (mbIndex != nextResyncMb) {
            prevQuant = quantizer;
          }
          int mvCount = mbType == 2 ? 4 : 1;

          // All vectors are predicted before any compensation, because compensateChroma4Mv reads
          // all four mvGrid slots.
          for (int m = 0; m < mvCount; m++) {
            predictMotionVector(m);
          }

          if (mbType == 2) {
            for (int m = 0; m < 4; m++) {
              compensateLumaBlock(m);
            }
            compensateChroma4Mv();
          } else {
            compensateMacroblock();
          }

          // Appends the two chroma bits below the four luma bits; bit 0x20 is tested and the
          // pattern shifted once per block, so blocks go luma 0-3, Cb, Cr.
          codedBlocks = codedBlocks << 2 | cbPattern & 0x03;

          if (mpeg4Stream) {
            escapeBits = 4;
            levelCodesLong = intraLevelCodesLong;
            levelCodesMid = intraLevelCodesMid;
            levelCodesShort = intraLevelCodesShort;
          }

          for (int blockCount = 0; blockCount < 6; blockCount++) {
            if ((codedBlocks & 0x20) == 0) {
              for (int m = 1; m < 64; m++) {
                dctCoefficients[blockCount][m] = 0;
              }
              for (int m = 0; m < 7; m++) {
                acRowCache[mbIndex - rowStartMb][blockCount][m] = 0;
                acColumnCache[blockCount][m] = 0;
              }
            } else {
              readBlockCoefficients(0, blockCount, false, false, mbType);
            }
            // With intra 0, the IDCT output is added to the prediction already written into
            // curFrame.
            inverseDct(dctCoefficients[blockCount],
                blockOutputs[blockCount], blockOffsets[blockCount],
                blockStrides[blockCount], 0);
            prevDcCache[blockCount] = dcCoefficients[mbIndex - rowStartMb][blockCount];
            codedBlocks <<= 1;
          }
        } else {
          // Intra macroblocks in an inter picture write straight into curFrame at the offsets set
          // above, and record zero vectors below.
          decodeIntraMb(cbPattern);

          mvGrid[mbColumn][3].x = 0;
          mvGrid[mbColumn][2].x = 0;
          mvGrid[mbColumn][1].x = 0;
          mvGrid[mbColumn][0].x = 0;
          mvGrid[mbColumn][3].y = 0;
          mvGrid[mbColumn][2].y = 0;
          mvGrid[mbColumn][1].y = 0;
          mvGrid[mbColumn][0].y = 0;
        }

        lumaPos += 16;
        chromaPos += 8;
        lumaRefPos += 16;
        chromaRefPos += 8;
      }

      mbIndex++;

      // In data-partitioned mode the call ends when the packet's macroblocks are used up,
      // advancing the row only if the packet ended exactly at the row end.
      if (dataPartitioned == 1 && mbIndex - nextResyncMb == textureCount) {
        if (mbIndex == mbsPerRow) {
          headerResync = false;
        }
        if (mbIndex == rowStartMb + mbsPerRow) {
          mbRowIndex++;
        }
        return;
      }
    }

    // The finished row's vectors become the next row's top candidates, and the older array is
    // reused for writing.
    Point[][] temp = mvGrid;
    mvGrid = prevMvGrid;
    prevMvGrid = temp;
    headerResync = false;
    mbRowIndex++;
  }

  /**
   * Peeks 9 bits but consumes only the code length from mbTypeLengths.
   */
  private final int readMbType() {
    final int idx = peekBits(9);
    final int mbType = mbTypeCodes[idx];
    skipBits(mbTypeLengths[idx]);
    return mbType;
  }

  /**
   * Intra counterpart of decodeInterRow: reads MCBPC for each macroblock and decodes it with
   * decodeIntraMb until the row ends, a resync marker follows, or the data-partitioned packet is
   * used up. It catches IOException, prints it and returns, and it never swaps the motion vector
   * grids.
   */
  private final void decodeIntraRow() {
    if (mbIndex == rowStartMb) {
      lumaPos = rowLumaStart[mbRowIndex];
      chromaPos = rowChromaStart[mbRowIndex];
    }
    do {
      if (mbIndex >= rowStartMb + mbsPerRow) {
        // Leaving row 0 (mbIndex equals mbsPerRow) clears headerResync.
        if (mbIndex == mbsPerRow) {
          headerResync = false;
        }
        mbRowIndex++;
        return;
      }
      try {
        if (dataPartitioned == 0 && atResyncMarker()) {
          return;
        }
      } catch (IOException ex) {
        System.out.println("Exception:" + ex);
        return;
      }
      int cbPattern;
      do {
        if (dataPartitioned == 0) {
          cbPattern = readMcbpc();
        } else {
          cbPattern = mbCodeMap[mbRowIndex][mbIndex - rowStartMb];
        }
      } while (cbPattern == -1);

      blockOffsets[0] = lumaPos;
      blockOffsets[1] = blockOffsets[0] + 8;
      blockOffsets[2] = blockOffsets[0] + rowStride;
      blockOffsets[3] = blockOffsets[2] + 8;
      blockOffsets[4] = chromaPos;
      blockOffsets[5] = chromaPos;

      try {
        decodeIntraMb(cbPattern);
      } catch (IOException ex) {
        System.out.println("Exception: " + ex);
        return;
      }

      lumaPos += 16;
      chromaPos += 8;
      mbIndex++;
    } while (dataPartitioned != 1 || mbIndex - nextResyncMb != textureCount);
    if (mbIndex == mbsPerRow) {
      headerResync = false;
    }
    if (mbIndex == rowStartMb + mbsPerRow) {
      mbRowIndex++;
    }
  }

  /**
   * A 9-bit value of 1 is consumed whole and reported as -1, which makes the callers read again;
   * otherwise the top 6 bits index mcbpcCodes.
   */
  private final int readMcbpc() {
    int idx = peekBits(9);
    if (idx == 1) {
      skipBits(9);
      return -1;
    }
    idx >>= 3;
    final int cbPattern = mcbpcCodes[idx];
    skipBits(mcbpcLengths[idx]);
    return cbPattern;
  }

  /**
   * Only the matched code's length is consumed after the 13-bit peek.
   */
  private final int readMvComponent() {
    final int idx = peekBits(13);
    int value;
    int size;
    if (idx >= 192) {
      final int entryIdx = idx >> 5;
      value = mvValueLarge[entryIdx];
      size = mvLengthLarge[entryIdx];
    } else {
      value = mvValueSmall[idx];
      size = mvLengthSmall[idx];
    }
    skipBits(size);
    return value;
  }

  /**
   * Smooths every horizontal 8-line block edge of a plane (shift 0 luma, 1 chroma) where either
   * macroblock beside it was coded. From the two lines above (A, B) and below (C, D), d = (A - 4B
   * + 4C - D) >> 3 becomes a correction strongest when |d| equals the strength S and zero from 2S
   * up: S 4 with d 6 gives d1 = 6 - 4 = 2, d 10 gives 0. B and C move by d1 with clamping, A and D
   * by at most half of it.
   */
  private final void deblockHorizontalEdges(int[] plane, int shift) {
    final int width = frameWidth >> shift;
    final int height = frameHeight >> shift;
    for (int edge = 8; edge < height; edge += 8) {
      // mbRow1 is the macroblock row below the edge and mbRow2 the one above: luma edge 16 gives 1
      // and 0, luma edge 8 inside a macroblock gives 0 and 0, chroma edge 8 gives 1 and 0.
      int mbRow1 = edge >> 4 - shift;
      int mbRow2 = edge + (shift - 1 << 3) >> 4;
      int idx = edge * width;
      for (int x = 0; x < width; x++, idx++) {
        int mbCol = x >> 4 - shift;
        if (mbKinds[mbRow1 * mbsPerRow + mbCol] > 0
            || mbKinds[mbRow2 * mbsPerRow + mbCol] > 0) {
          int d = plane[idx - (width << 1)] - (plane[idx - width] << 2)
              + (plane[idx] << 2) - plane[idx + width] >> 3;
          int d1 = (d < 0 ? -1 : 1)
              * Math.max(0, Math.abs(d) - Math.max(0, Math.abs(d)
                  - deblockThresholds[quantizer - 1] << 1));
          // The outer correction is (A - D) >> 2 limited to plus or minus |d1 >> 1|.
          int dblk = Math.min(Math.abs(d1 >> 1), Math.max(-Math.abs(d1 >> 1),
              plane[idx - (width << 1)] - plane[idx + width] >> 2));
          plane[idx + width] = plane[idx + width] + dblk;
          // The inner pixels pass through deblockClampTable, offset by 128.
          plane[idx] = deblockClampTable[plane[idx] - d1 + 128];
          plane[idx - width] = deblockClampTable[plane[idx - width] + d1 + 128];
          plane[idx - (width << 1)] = plane[idx - (width << 1)] - dblk;
        }
      }
    }
  }

  /**
   * Averages each sample with its right (fracX) or lower (fracY) neighbour; exactly one flag is
   * set when called. Samples 10 and 13 give 12, or 11 when roundingType is 1.
   */
  private final void interpolate16x16Mixed(int[] src, int srcPos, int[] dst,
      int dstPos, int fracX, int fracY) {
    int aIdx = srcPos;
    int bIdx = srcPos + fracY * lumaStride + fracX;
    final int dstStride = frameWidth;
    final int srcStride = lumaStride;

    for (int row = 0; row < 16; row++) {
      for (int col = 0; col < 16; col++) {
        dst[dstPos + col] = src[aIdx + col] + src[bIdx + col] + 1 - roundingType >> 1;
      }
      dstPos += dstStride;
      aIdx += srcStride;
      bIdx += srcStride;
    }
  }

  /**
   * 8x8 form with explicit strides; the deltas step from the end of one row to the start of the
   * next.
   */
  private final void interpolate8x8Mixed(int[] src, int srcPos, int[] dst,
      int dstPos, int fracX, int fracY, int srcStride, int dstStride) {
    int aIdx = srcPos;
    int bIdx = srcPos + fracY * srcStride + fracX;
    int dstDelta = dstStride - 8;
    int srcDelta = srcStride - 8;

    for (int row = 0; row < 8; row++) {
      for (int col = 0; col < 8; col++) {
        dst[dstPos++] = src[aIdx++] + src[bIdx++] + 1 - roundingType >> 1;
      }
      dstPos += dstDelta;
      aIdx += srcDelta;
      bIdx += srcDelta;
    }
  }

  /**
   * Four-sample average (a + b + c + d + 2 - roundingType) >> 2, reading 17 samples from each of
   * two rows. dstDelta is frameWidth - 15 because the row's last store does not advance dstPos,
   * and srcDelta is lumaStride - 16 because the 17th load does not advance the source indices.
   */
  private final void interpolate16x16Both(int[] src, int srcPos, int[] dst,
      int dstPos) {
    int aIdx = srcPos;
    int bIdx = srcPos + lumaStride;
    int dstDelta = frameWidth - 15;
    int srcDelta = lumaStride - 16;

    for (int row = 0; row < 16; row++) {
      int a1 = src[aIdx++], a2 = src[aIdx++], a3 = src[aIdx++], a4 = src[aIdx++];
      int a5 = src[aIdx++], a6 = src[aIdx++], a7 = src[aIdx++], a8 = src[aIdx++];
      int a9 = src[aIdx++], a10 = src[aIdx++], a11 = src[aIdx++], a12 = src[aIdx++];
      int a13 = src[aIdx++], a14 = src[aIdx++], a15 = src[aIdx++], a16 = src[aIdx++];
      int a17 = src[aIdx];

      int b1 = src[bIdx++], b2 = src[bIdx++], b3 = src[bIdx++], b4 = src[bIdx++];
      int b5 = src[bIdx++], b6 = src[bIdx++], b7 = src[bIdx++], b8 = src[bIdx++];
      int b9 = src[bIdx++], b10 = src[bIdx++], b11 = src[bIdx++], b12 = src[bIdx++];
      int b13 = src[bIdx++], b14 = src[bIdx++], b15 = src[bIdx++], b16 = src[bIdx++];
      int b17 = src[bIdx];

      dst[dstPos++] = a1 + a2 + b1 + b2 + 2 - roundingType >> 2;
      dst[dstPos++] = a2 + a3 + b2 + b3 + 2 - roundingType >> 2;
      dst[dstPos++] = a3 + a4 + b3 + b4 + 2 - roundingType >> 2;
      dst[dstPos++] = a4 + a5 + b4 + b5 + 2 - roundingType >> 2;
      dst[dstPos++] = a5 + a6 + b5 + b6 + 2 - roundingType >> 2;
      dst[dstPos++] = a6 + a7 + b6 + b7 + 2 - roundingType >> 2;
      dst[dstPos++] = a7 + a8 + b7 + b8 + 2 - roundingType >> 2;
      dst[dstPos++] = a8 + a9 + b8 + b9 + 2 - roundingType >> 2;
      dst[dstPos++] = a9 + a10 + b9 + b10 + 2 - roundingType >> 2;
      dst[dstPos++] = a10 + a11 + b10 + b11 + 2 - roundingType >> 2;
      dst[dstPos++] = a11 + a12 + b11 + b12 + 2 - roundingType >> 2;
      dst[dstPos++] = a12 + a13 + b12 + b13 + 2 - roundingType >> 2;
      dst[dstPos++] = a13 + a14 + b13 + b14 + 2 - roundingType >> 2;
      dst[dstPos++] = a14 + a15 + b14 + b15 + 2 - roundingType >> 2;
      dst[dstPos++] = a15 + a16 + b15 + b16 + 2 - roundingType >> 2;
      dst[dstPos] = a16 + a17 + b16 + b17 + 2 - roundingType >> 2;

      dstPos += dstDelta;
      aIdx += srcDelta;
      bIdx += srcDelta;
    }
  }

  /**
   * 8x8 four-sample average with explicit strides, reading 9 samples per row and using the same
   * delta rule.
   */
  private final void interpolate8x8Both(int[] src, int srcPos, int[] dst,
      int dstPos, int srcStride, int dstStride) {
    int aIdx = srcPos;
    int bIdx = srcPos + srcStride;
    int dstDelta = dstStride - 7;
    int srcDelta = srcStride - 8;

    for (int row = 0; row < 8; row++) {
      int a1 = src[aIdx++], a2 = src[aIdx++], a3 = src[aIdx++], a4 = src[aIdx++];
      int a5 = src[aIdx++], a6 = src[aIdx++], a7 = src[aIdx++], a8 = src[aIdx++];
      int a9 = src[aIdx];

      int b1 = src[bIdx++], b2 = src[bIdx++], b3 = src[bIdx++], b4 = src[bIdx++];
      int b5 = src[bIdx++], b6 = src[bIdx++], b7 = src[bIdx++], b8 = src[bIdx++];
      int b9 = src[bIdx];

      dst[dstPos++] = a1 + a2 + b1 + b2 + 2 - roundingType >> 2;
      dst[dstPos++] = a2 + a3 + b2 + b3 + 2 - roundingType >> 2;
      dst[dstPos++] = a3 + a4 + b3 + b4 + 2 - roundingType >> 2;
      dst[dstPos++] = a4 + a5 + b4 + b5 + 2 - roundingType >> 2;
      dst[dstPos++] = a5 + a6 + b5 + b6 + 2 - roundingType >> 2;
      dst[dstPos++] = a6 + a7 + b6 + b7 + 2 - roundingType >> 2;
      dst[dstPos++] = a7 + a8 + b7 + b8 + 2 - roundingType >> 2;
      dst[dstPos] = a8 + a9 + b8 + b9 + 2 - roundingType >> 2;

      dstPos += dstDelta;
      aIdx += srcDelta;
      bIdx += srcDelta;
    }
  }

  /**
   * Parses an extended picture type. When the first 3 bits equal 1, an optional part sets
   * sourceFormat, altPrediction and deblockFlag; the coding type and the two-extra-bits flag
   * follow in every case, and format 6 then reads a custom size. A changed size sets currentFormat
   * to 9 so readPictureHeader reallocates; the return is always 1.
   */
  private final int readSourceFormat() {
    final int extendedPType = readBits(3);
    if (extendedPType == 1) {
      sourceFormat = readBits(3);
      readBits(1);
      altPrediction = readBits(1);
      deblockFlag = readBits(4) & 0x01;
      readBits(9);
    }

    vopCodingType = readBits(3);
    readBits(6);
    gobExtension = readBits(1);
    if (gobExtension != 0) {
      readBits(2);
    }

    if (sourceFormat == 6 && extendedPType == 1) {
      readBits(4);
      // Width is (field + 1) * 4 and height field * 4: fields 43 and 36 give 176 x 144.
      int width = readBits(9) + 1 << 2;
      if (width != frameWidth) {
        currentFormat = 9;
        frameWidth = width;
      }
      readBits(1);
      int height = readBits(9) << 2;
      if (height != frameHeight) {
        currentFormat = 9;
        frameHeight = height;
      }
    }
    return 1;
  }

  /**
   * Same filter across vertical edges, with the two pixels left of the edge column as A and B and
   * the edge pixel and its right neighbour as C and D.
   */
  private final void deblockVerticalEdges(int[] plane, int shift) {
    final int width = frameWidth >> shift;
    final int height = frameHeight >> shift;
    for (int edge = 8; edge < width; edge += 8) {
      int mbCol1 = edge >> 4 - shift;
      int mbCol2 = edge + (shift - 1 << 3) >> 4;
      int idx = edge;
      for (int y = 0; y < height; y++, idx += width) {
        int mbRow = y >> 4 - shift;
        if (mbKinds[mbRow * mbsPerRow + mbCol1] > 0
            || mbKinds[mbRow * mbsPerRow + mbCol2] > 0) {
          int d = plane[idx - 2] - (plane[idx - 1] << 2) + (plane[idx] << 2)
              - plane[idx + 1] >> 3;
          int d1 = (d < 0 ? -1 : 1)
              * Math.max(0, Math.abs(d) - Math.max(0, Math.abs(d)
                  - deblockThresholds[quantizer - 1] << 1));
          int dblk = Math.min(Math.abs(d1 >> 1), Math.max(-Math.abs(d1 >> 1),
              plane[idx - 2] - plane[idx + 1] >> 2));
          plane[idx + 1] = plane[idx + 1] + dblk;
          plane[idx] = deblockClampTable[plane[idx] - d1 + 128];
          plane[idx - 1] = deblockClampTable[plane[idx - 1] + d1 + 128];
          plane[idx - 2] = plane[idx - 2] - dblk;
        }
      }
    }
  }

  /**
   * Reconstructs |level| as quantizer * (2|level| + 1), minus 1 when the quantizer is even, with
   * the level's sign: quantizer 5 and level -2 give -25.
   */
  private final int dequantize(int coef) {
    boolean neg = coef < 0;

    int absCoef = Math.abs(coef);

    if ((quantizer & 1) != 0) {
      return neg ? -dequantTables[quantizer][absCoef] : dequantTables[quantizer][absCoef];
    }
    return neg ? 1 - dequantTables[quantizer][absCoef] : dequantTables[quantizer][absCoef] - 1;
  }

  /**
   * Copies the whole reference picture, taking each chroma plane as a quarter of the luma size.
   */
  private final void copyRefToCurrent() {
    System.arraycopy(refFrame.Y, 0, curFrame.Y, 0, frameWidth * frameHeight);
    System.arraycopy(refFrame.Cb, 0, curFrame.Cb, 0, frameWidth * frameHeight
        / 4);
    System.arraycopy(refFrame.Cr, 0, curFrame.Cr, 0, frameWidth * frameHeight
        / 4);
  }

  /**
   * Decodes rows until the picture is complete, a resync marker follows, or 23 zero bits follow
   * the stuffing, which begins a start code.
   */
  private final void decodeMbRowsSequential() throws IOException {
    do {
      decodeMbRow();
    } while (mbIndex < mbRows * mbsPerRow && !atResyncMarker()
        && nextBitsByteAligned(23) != 0);
  }

  private final void decodePartitionedTexture() throws IOException {
    int mbRow = nextResyncMb / mbsPerRow;
    int mbCol = nextResyncMb - mbRow * mbsPerRow;
    int tempQuant = quantizer;
    textureCount = 0;
    // The first partition ends at a 19-bit marker for intra pictures and a 17-bit one otherwise.
    int markerPattern = vopCodingType == 0 ? 438273 : 126977;
    int patternLength = vopCodingType == 0 ? 19 : 17;
    int fRange = 1 << fcodeForward - 1;
    do {
      if (mbRow >= mbRows) {
        throw new IOException(
            "Error - video packet extends past the last macroblock");
      }
      boolean isMcbSkipped = false;
      if (vopCodingType == 1) {
        isMcbSkipped = readBits(1) == 1;
      }

      skipFlags[mbRow][mbCol] = isMcbSkipped;
      if (!isMcbSkipped) {
        int cbPattern = vopCodingType == 0 ? readMcbpc() : readMbType();
        mbCodeMap[mbRow][mbCol] = cbPattern;
        int mbType = cbPattern >> 4;

        if (mbType < 3) {
          int mvCount = mbType == 2 ? 4 : 1;
          for (int m = 0; m < mvCount; m++) {
            mvDifferences[mbRow][mbCol][m][0] = readMvDiffX(fRange);
            mvDifferences[mbRow][mbCol][m][1] = readMvDiffY(fRange);
          }
        }

        // The quantizer is advanced while parsing so usesDcVlc sees the right prevQuant; at the
        // packet's first macroblock prevQuant takes the updated value, later ones the value before
        // the update.
        if (vopCodingType == 0) {
          if (mbType == 4) {
            if (textureCount != 0) {
              prevQuant = quantizer;
            }
            int idx = readBits(2);
            dquantCodes[mbRow][mbCol] = idx;
            quantizer = clampedQuant[quantizer + quantDeltas[idx]];
            if (textureCount == 0) {
              prevQuant = quantizer;
            }
          } else if (textureCount != 0) {
            prevQuant = quantizer;
          }
          if (usesDcVlc()) {
            readDcDifferentials(mbRow, mbCol);
          }
        }
      }

      if (mbCol == mbsPerRow - 1) {
        mbRow++;
        mbCol = 0;
      } else {
        mbCol++;
      }
      textureCount++;
    } while (peekBits(patternLength) != markerPattern);

    skipBits(patternLength);
    mbRow = nextResyncMb / mbsPerRow;
    mbCol = nextResyncMb - mbRow * mbsPerRow;
    for (int m = 0; m < textureCount; m++) {
      int mbType = mbCodeMap[mbRow][mbCol] >> 4;

      if (!skipFlags[mbRow][mbCol]) {
        if (mbType >= 3) {
          acPredFlags[mbRow][mbCol] = readBits(1) == 1;
        }
        int cbPattern = readCodedBlockPattern();

        if (mbType >= 3) {
          cbPattern >>= 4;
        }
        codedBlockPatterns[mbRow][mbCol] = cbPattern;

        if (vopCodingType == 1) {
          if (mbType != 1 && mbType != 4) {
            if (textureCount != 0) {
              prevQuant = quantizer;
            }
          } else {
            if (textureCount != 0) {
              prevQuant = quantizer;
            }
            int idx = readBits(2);
            dquantCodes[mbRow][mbCol] = idx;
            quantizer = clampedQuant[quantizer + quantDeltas[idx]];
            if (textureCount == 0) {
              prevQuant = quantizer;
            }
          }

          if (mbType >= 3 && usesDcVlc()) {
            readDcDifferentials(mbRow, mbCol);
          }
        }
      }

      if (mbCol == mbsPerRow - 1) {
        mbRow++;
        mbCol = 0;
      } else {
        mbCol++;
      }
    }

    // Restores the packet's starting quantizer because the row decoders apply the stored dquant
    // codes again.
    quantizer = tempQuant;

    // Decodes exactly textureCount macroblocks, across row ends if needed.
    do {
      decodeMbRow();
    } while (mbIndex - nextResyncMb != textureCount);
    boolean missingResync = mbIndex < mbRows * mbsPerRow && !atResyncMarker();
    if (STRICT_CHECKS && missingResync) {
      throw new IOException(
          "Error - No resync marker after texture in I-VOP data partitioned");
    }
  }

  /**
   * Coding types 0 and 1 take the partitioned path; type 2 is decoded unpartitioned by clearing
   * dataPartitioned for the call and setting it back to 1; any other type throws.
   */
  private final void decodeVopData() throws IOException {
    if (vopCodingType != 0 && vopCodingType != 1) {
      if (vopCodingType != 2) {
        throw new IOException("Unrecognized vop coding type");
      }
      dataPartitioned = 0;
      decodeMbRowsSequential();
      dataPartitioned = 1;
    } else {
      decodePartitionedTexture();
    }
  }

  /**
   * Dispatches on coding type: 0 decodes an intra row, anything else an inter row.
   */
  private final void decodeMbRow() throws IOException {
    rowStartMb = mbRowIndex * mbsPerRow;
    if (vopCodingType == 0) {
      decodeIntraRow();
    } else {
      decodeInterRow();
    }
  }

  /**
   * For a whole picture: reads the picture header and returns its code when non-zero, then decodes
   * the first row and one GOB header plus row at a time until the last macroblock, returning 1.
   * Otherwise decodes one GOB from the current position and returns 1 only if it completed the
   * picture.
   */
  private final int decodeVop(boolean wholePicture) throws IOException {
    if (wholePicture) {
      vopEnded = false;
      int result = readPictureHeader();
      if (result != 0) {
        return result;
      }
      headerResync = true;
      decodeMbRow();
      // readGobHeader jumps mbIndex to the GOB's row when its number differs from the expected
      // one.
      while (!isVopEnd()) {
        readGobHeader();
        decodeMbRow();
      }
      return 1;
    }
    readGobHeader();
    decodeMbRow();
    skipToStartCode();
    if (isVopEnd()) {
      return 1;
    }
    return 0;
  }

  /**
   * Decodes one intra macroblock whose MCBPC value is cbpAndMbType (type in bits 4 and up, chroma
   * pattern in bits 0-1). It takes the AC prediction flag and luma pattern from the bitstream or
   * the partition arrays and applies dquant for type 4. Each block's DC comes, in MPEG-4, from a
   * size-and-differential code or as the first run-level coefficient, plus a left or top
   * prediction, and in H.263 from an 8-bit field; inverseDct then stores the block.
   */
  private final void decodeIntraMb(int cbpAndMbType) throws IOException {
    int dctDcDifferential = 0;
    int pred = 0;
    boolean predLeftFlag = false;
    int acPredFlag = 0;
    int mbType = cbpAndMbType >> 4;
    mbKinds[mbIndex] = 2;
    if (mpeg4Stream) {
      if (dataPartitioned == 0) {
        acPredFlag = readBits(1);
      } else {
        acPredFlag = acPredFlags[mbRowIndex][mbIndex - rowStartMb] ? 1 : 0;
      }
    }
    int cbPattern;
    if (dataPartitioned == 0) {
      cbPattern = readCodedBlockPattern() >> 4;
    } else {
      cbPattern = codedBlockPatterns[mbRowIndex][mbIndex - rowStartMb];
    }
    if (mbType == 4) {
      if (mbIndex != nextResyncMb) {
        prevQuant = quantizer;
      }
      if (dataPartitioned == 0) {
        quantizer = clampedQuant[quantizer + quantDeltas[peekBits(2)]];
        skipBits(2);
      } else {
        quantizer = clampedQuant[quantizer
            + quantDeltas[dquantCodes[mbRowIndex][mbIndex - rowStartMb]]];
      }
    } else if (mbIndex != nextResyncMb) {
      prevQuant = quantizer;
    }
    cbPattern = cbPattern << 2 | cbpAndMbType & 0x03;

    // Intra blocks use the inter-named tables with a 5-bit level field.
    if (mpeg4Stream) {
      escapeBits = 5;
      levelCodesLong = interLevelCodesLong;
      levelCodesMid = interLevelCodesMid;
      levelCodesShort = interLevelCodesShort;
    }
    for (int blockCount = 0; blockCount < 6; blockCount++) {
      // 1 when the DC is coded on its own, so coefficients start at position 1; 0 when usesDcVlc
      // is false and the DC arrives through the run-level codes.
      int intraDcOffset = 1;

      if (mpeg4Stream) {
        if (usesDcVlc()) {
          int dctDcSize;
          if (dataPartitioned == 0) {
            if (blockCount < 4) {
              dctDcSize = readDcSizeLuma();
            } else {
              dctDcSize = readDcSizeChroma();
            }
          } else {
            dctDcSize = dcDifferentials[mbRowIndex][mbIndex - rowStartMb][blockCount][0];
          }
          dctDcDifferential = 0;
          if (dctDcSize != 0) {
            if (dataPartitioned == 0) {
              dctDcDifferential = readBits(dctDcSize);
            } else {
              dctDcDifferential = dcDifferentials[mbRowIndex][mbIndex - rowStartMb][blockCount][1];
            }

            // A differential whose top bit is clear is negative, value raw - (2^size - 1): size 3
            // and raw 010 give -5, raw 110 gives 6.
            if ((dctDcDifferential >> dctDcSize - 1 & 1) == 0) {
              dctDcDifferential = (~dctDcDifferential << 32 - dctDcSize >>> 32 - dctDcSize) * -1;
            }
            if (dctDcSize > 8 && dataPartitioned == 0) {
              int marker = readBits(1);
              if (STRICT_CHECKS && marker != 1) {
                throw new IOException(
                    "Error - marker bit expected in block after dct_dc_differential value");
              }
            }
          }
        } else {
          intraDcOffset = 0;
        }
      } else {
        // The field is shifted by 12 so inverseDct's final >> 12 returns it: 100 gives a flat
        // block of 100 when no AC coefficients are present; 255 is read as 128.
        int intraDcQuant = readBits(8);

        if (intraDcQuant == 255) {
          intraDcQuant = 128;
        }

        dctCoefficients[blockCount][0] = intraDcQuant << 12;
      }

      if (mpeg4Stream) {
        int dcLeft = getDcPredLeft(blockCount);
        int dcTopLeft = getDcPredTopLeft(blockCount);
        int dcTop = getDcPredTop(blockCount);

        // Predicts from the left when |left - topLeft| >= |topLeft - top|, else from the top: left
        // 800, top-left 1000 and top 1010 predict from the left. Unavailable neighbours count as 1
        // << (pixelDepth + 2), 1024 for 8 bits, and the predictor is divided by this block's DC
        // scale.
        predLeftFlag = Math.abs(dcLeft - dcTopLeft) >= Math.abs(dcTopLeft - dcTop);
        if (predLeftFlag) {
          pred = divideRounded(dcLeft, getDcScale(blockCount));
        } else {
          pred = divideRounded(dcTop, getDcScale(blockCount));
        }
      }

      if ((cbPattern & 0x20) == 0) {
        for (int m = intraDcOffset; m < 64; m++) {
          dctCoefficients[blockCount][m] = 0;
        }
        if (mpeg4Stream) {
          applyAcPrediction(predLeftFlag, acPredFlag == 1, blockCount);
        }
      } else {
        readBlockCoefficients(intraDcOffset, blockCount, acPredFlag == 1,
            predLeftFlag, mbType);
      }

      if (mpeg4Stream) {
        // Adds the prediction to the differential, or to the AC-coded DC when intraDcOffset is 0,
        // clamps to 12 bits, multiplies by the DC scale, clamps to -2048..2047 for 8-bit samples
        // and shifts by 9 to match coefWeights[0].
        int dcValue = pred
            + (intraDcOffset == 0 ? dctCoefficients[blockCount][0] : dctDcDifferential);
        if (dcValue > 2047) {
          dcValue = 2047;
        }
        if (dcValue < -2048) {
          dcValue = -2048;
        }
        dctCoefficients[blockCount][0] = dcValue * getDcScale(blockCount);

        if (dctCoefficients[blockCount][0] > (1 << pixelDepth + 3) - 1) {
          dctCoefficients[blockCount][0] = (1 << pixelDepth + 3) - 1;
        }
        if (dctCoefficients[blockCount][0] < -(1 << pixelDepth + 3)) {
          dctCoefficients[blockCount][0] = -(1 << pixelDepth + 3);
        }

        dctCoefficients[blockCount][0] <<= 9;
        // The macroblock above's value is saved before the overwrite for the next column's
        // top-left predictor; dividing by coefWeights[0] (512) stores dc * scale.
        prevDcCache[blockCount] = dcCoefficients[mbIndex - rowStartMb][blockCount];
        dcCoefficients[mbIndex - rowStartMb][blockCount] = dctCoefficients[blockCount][0]
            / coefWeights[0];
      }

      inverseDct(dctCoefficients[blockCount], blockOutputs[blockCount],
          blockOffsets[blockCount], blockStrides[blockCount], 1);
      cbPattern <<= 1;
    }
  }

  /**
   * Decodes the vector difference for luma block block (0 for one-vector macroblocks) and adds the
   * prediction from the left, top and top-right candidates, wrapping with wrapMvComponent. If two
   * candidates are unavailable the third is used alone, if one is it counts as 0 in the median,
   * and if none is available the prediction is 0. Block 0 fills all four mvGrid slots, so
   * one-vector macroblocks look like four equal vectors to later blocks and neighbours.
   */
  private final void predictMotionVector(int block) {
    // fCode is 1 << (fcodeForward - 1), both the residual multiplier and the wrap factor:
    // fcodeForward 2 gives 2 and a range of -64..63.
    int fCode = 1 << fcodeForward - 1;
    int mvX;
    if (dataPartitioned == 0) {
      mvX = readMvDiffX(fCode);
    } else {
      mvX = mvDifferences[mbIndex / mbsPerRow][mbIndex - rowStartMb][block][0];
    }
    int mvY;
    if (dataPartitioned == 0) {
      mvY = readMvDiffY(fCode);
    } else {
      mvY = mvDifferences[mbIndex / mbsPerRow][mbIndex - rowStartMb][block][1];
    }
    getMvCandidateLeft(block, mvCandA);
    getMvCandidateTop(block, mvCandB);
    getMvCandidateTopRight(block, mvCandC);
    int predX;
    int predY;
    // -2049 marks a candidate outside the picture or the video packet
    if (mvCandA.x == -2049) {
      if (mvCandB.x == -2049) {
        if (mvCandC.x == -2049) {
          predX = wrapMvComponent(mvX, 0, fCode);
          predY = wrapMvComponent(mvY, 0, fCode);
        } else {
          predX = wrapMvComponent(mvX, mvCandC.x, fCode);
          predY = wrapMvComponent(mvY, mvCandC.y, fCode);
        }
      } else if (mvCandC.x == -2049) {
        predX = wrapMvComponent(mvX, mvCandB.x, fCode);
        predY = wrapMvComponent(mvY, mvCandB.y, fCode);
      } else {
        int pmX = medianOf3(0, mvCandB.x, mvCandC.x);
        int pmY = medianOf3(0, mvCandB.y, mvCandC.y);
        predX = wrapMvComponent(mvX, pmX, fCode);
        predY = wrapMvComponent(mvY, pmY, fCode);
      }
    } else if (mvCandB.x == -2049) {
      if (mvCandC.x == -2049) {
        predX = wrapMvComponent(mvX, mvCandA.x, fCode);
        predY = wrapMvComponent(mvY, mvCandA.y, fCode);
      } else {
        int pmX = medianOf3(mvCandA.x, 0, mvCandC.x);
        int pmY = medianOf3(mvCandA.y, 0, mvCandC.y);
        predX = wrapMvComponent(mvX, pmX, fCode);
        predY = wrapMvComponent(mvY, pmY, fCode);
      }
    } else if (mvCandC.x == -2049) {
      int pmX = medianOf3(mvCandA.x, mvCandB.x, 0);
      int pmY = medianOf3(mvCandA.y, mvCandB.y, 0);
      predX = wrapMvComponent(mvX, pmX, fCode);
      predY = wrapMvComponent(mvY, pmY, fCode);
    } else {
      int pmX = medianOf3(mvCandA.x, mvCandB.x, mvCandC.x);
      int pmY = medianOf3(mvCandA.y, mvCandB.y, mvCandC.y);
      predX = wrapMvComponent(mvX, pmX, fCode);
      predY = wrapMvComponent(mvY, pmY, fCode);
    }
    if (block == 0) {
      mvGrid[mbColumn][3].x = predX;
      mvGrid[mbColumn][2].x = predX;
      mvGrid[mbColumn][1].x = predX;
      mvGrid[mbColumn][0].x = predX;
      mvGrid[mbColumn][3].y = predY;
      mvGrid[mbColumn][2].y = predY;
      mvGrid[mbColumn][1].y = predY;
      mvGrid[mbColumn][0].y = predY;
    } else {
      mvGrid[mbColumn][block].x = predX;
      mvGrid[mbColumn][block].y = predY;
    }
  }

  private final void decodeVopMacroblocks() throws IOException {
    if (dataPartitioned == 1) {
      decodeVopData();
    } else {
      decodeMbRowsSequential();
    }
  }

  /**
   * Parses a VOP header and then decodes the whole VOP, including further video packets announced
   * by resync markers. prepareFrame runs first, so the swap and padding happen even for a VOP that
   * turns out not coded, whose content is then copied from the reference. Fields unused for
   * rectangular pictures are read and dropped to keep the bit position.
   */
  private final void readVopHeader() throws IOException {
    prepareFrame();
    int startCode = readBits(32);
    if (STRICT_CHECKS && startCode != 0x000001B6) {
      throw new IOException("Missing VOP start code, got:"
          + Integer.toHexString(startCode));
    }
    vopCodingType = readBits(2);
    if (STRICT_CHECKS && vopCodingType > 1) {
      throw new IOException("VOPs other than I_VOP or P_VOP are not supportted");
    }
    int bit;
    // Consumes a run of 1 bits ended by a 0.
    do {
      bit = readBits(1);
    } while (bit != 0);
    int marker = readBits(1);
    if (STRICT_CHECKS && marker != 1) {
      throw new IOException("Error in bitstream 1 - no marker bit");
    }
    // Field width is the bit length of vopTimeRes - 1; with vopTimeRes 30, increment 15 adds 0.5
    // to timeBase, and displayTime is timeBase * 29.97 truncated.
    int timeIncrement = readBits(Integer.toBinaryString(vopTimeRes - 1).length());
    float fraction = (float) timeIncrement / vopTimeRes;
    timeBase += bit + fraction;
    displayTime = (int) (timeBase * 29.97F);
    marker = readBits(1);
    if (STRICT_CHECKS && marker != 1) {
      throw new IOException("Error in bitstream 9 - no marker bit");
    }
    if (readBits(1) == 0) {
      // VOP not coded: repeat the reference picture
      copyRefToCurrent();
      alignToByte();
      return;
    }
    // roundingType only changes for coding type 1; other pictures keep the last value.
    if (shapeType != 2 && vopCodingType == 1) {
      roundingType = readBits(1);
    }
    if (shapeType != 0) {
      if (spriteEnabled != 1 || vopCodingType != 0) {
        readBits(13);
        marker = readBits(1);
        if (STRICT_CHECKS && marker != 1) {
          throw new IOException("Error in bitstream - missing marker bit");
        }
        readBits(13);
        marker = readBits(1);
        if (STRICT_CHECKS && marker != 1) {
          throw new IOException("Error in bitstream - missing marker bit");
        }
        readBits(13);
        marker = readBits(1);
        if (STRICT_CHECKS && marker != 1) {
          throw new IOException("Error in bitstream - missing marker bit");
        }
        readBits(13);
      }
      if (shapeType != 2 && scalability == 1 && scalabilityEnh == 1) {
        readBits(1);
      }
      readBits(1);
      if (readBits(1) == 1) {
        readBits(8);
      }
    }
    if (STRICT_CHECKS && complexityEst == 0) {
      throw new IOException("readComplextityEstimationHeader isn't implemented");
    }
    if (shapeType != 2) {
      intraDcVlcThr = readBits(3);
      if (STRICT_CHECKS && intraDcVlcThr != 0 && !msStream) {
        throw new IOException("Error in bitstream - intra_dc_vlc_thr must be 0");
      }
      if (interlaced == 1) {
        readBits(1);
        readBits(1);
      }
    }
    if (STRICT_CHECKS && spriteEnabled == 1 && vopCodingType == 3) {
      throw new IOException("Error in bitstream - Sprites are not supported");
    }
    if (shapeType != 2) {
      // Both quantizer and prevQuant take the header value, so the first macroblock's DC decision
      // uses it.
      prevQuant = quantizer = readBits(mbNumBits);
      if (STRICT_CHECKS && shapeType == 3) {
        throw new IOException("Error in bitstream - grayscale shape isn't supported");
      }
      if (vopCodingType != 0) {
        fcodeForward = readBits(3);
        if (fcodeForward != 1 && msStream) {
          System.out.println("vop fcode forward:" + fcodeForward);
        }
      }
      if (vopCodingType == 2) {
        fcodeBackward = readBits(3);
      }
      if (scalability == 0) {
        if (shapeType != 0 && vopCodingType != 0) {
          readBits(1);
        }
        // headerResync makes the first row's upward vector candidates unavailable.
        headerResync = true;
        decodeVopMacroblocks();
        // Each further packet starts at a resync marker; readVideoPacketHeader moves nextResyncMb
        // so predictors do not reach across the packet start.
        while (!isVopEnd() && atResyncMarker()) {
          readVideoPacketHeader();
          decodeVopMacroblocks();
        }
      }
    }
    alignToByte();
  }

  /**
   * Consumes the complexity estimation flags and marker bits of a volume header; nothing is
   * stored.
   */
  private final void readComplexityEstimation() throws IOException {
    int method = readBits(2);
    if (STRICT_CHECKS && method != 0) {
      throw new IOException("Estimation method must be '0'");
    }
    if (readBits(1) == 0) {
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
    }
    if (readBits(1) == 0) {
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
    }
    int marker = readBits(1);
    if (STRICT_CHECKS && marker != 1) {
      throw new IOException("Marker bit in defineVOPComplexityEstimationHeader is missing");
    }
    if (readBits(1) == 0) {
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
    }
    if (readBits(1) == 0) {
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
      readBits(1);
    }
    marker = readBits(1);
    if (STRICT_CHECKS && marker != 1) {
      throw new IOException("Marker bit in end of defineVOPComplexityEstimationHeader is missing");
    }
  }

  /**
   * Rounds halves away from zero: 7 / 2 gives 4 and -7 / 2 gives -4, since Java division truncates
   * toward zero after the half-divisor offset.
   */
  private final int divideRounded(int value, int divisor) {
    if (value >= 0) {
      return (value + divisor / 2) / divisor;
    }
    return (value - divisor / 2) / divisor;
  }

  /**
   * Drops the references to the picture planes and vector grids when the object is collected.
   */
  public void finalize() {
    curFrame.Y = null;
    curFrame.Cr = null;
    curFrame.Cb = null;
    curFrame = null;
    refFrame.Y = null;
    refFrame.Cr = null;
    refFrame.Cb = null;
    refFrame = null;
    paddedFrame.Y = null;
    paddedFrame.Cr = null;
    paddedFrame.Cb = null;
    paddedFrame = null;
    mvGrid = null;
    prevMvGrid = null;
  }

  /**
   * True only for MPEG-4 when, after the stuffing, the next bits are a resync marker of
   * getResyncMarkerBits length (zeros then a 1) and the stuffing is well formed: a 0 and then ones
   * up to the byte boundary (three stuffing bits must read 011), or a whole 0x7F byte when already
   * aligned. Nothing is consumed.
   */
  private final boolean atResyncMarker() throws IOException {
    if (mpeg4Stream && nextBitsByteAligned(getResyncMarkerBits()) == 1) {
      int stuffing = bitCount & 7;
      if (stuffing != 0) {
        return peekBits(stuffing) == (1 << stuffing - 1) - 1;
      }
      return peekBits(8) == 127;
    }
    return false;
  }

  /**
   * Block 0 takes prevDcCache[3], the above-left macroblock's block 3 saved when it was
   * overwritten; blocks 1-3 take entries of this, the above or the left macroblock not yet
   * replaced, and chroma takes prevDcCache. The source macroblock must be intra and in the packet,
   * and except for blocks 1 and 3 the current macroblock must not start the row; otherwise 1 <<
   * (pixelDepth + 2).
   */
  private final int getDcPredTopLeft(int block) {
    int mb;
    if (block != 0 && block <= 3) {
      if (block == 1) {
        mb = mbIndex - mbsPerRow;
      } else if (block == 2) {
        mb = mbIndex - 1;
      } else {
        mb = mbIndex;
      }
    } else {
      mb = mbIndex - mbsPerRow - 1;
    }
    if (mb >= nextResyncMb && (mbIndex != rowStartMb || block == 1 || block == 3)
        && mbKinds[mb] == 2) {
      if (block == 0) {
        return prevDcCache[3];
      }
      if (block == 1) {
        return dcCoefficients[mbIndex - rowStartMb][2];
      }
      if (block == 2) {
        return dcCoefficients[mbIndex - rowStartMb - 1][1];
      }
      if (block == 3) {
        return dcCoefficients[mbIndex - rowStartMb][0];
      }
      return prevDcCache[block];
    }
    return 1 << pixelDepth + 2;
  }

  /**
   * DC scale: 8 below quantizer 5; from 5 to 24 luma is 2q below 9 and q + 8 from 9, chroma (q +
   * 13) / 2; from 25 luma 2q - 16 and chroma q - 6. Quantizer 10 gives 18 for luma and 11 for
   * chroma.
   */
  private final int getDcScale(int blockIdx) {
    boolean luma = blockIdx < 4;
    int scale;
    if (quantizer < 5) {
      scale = 8;
    } else if (quantizer < 25) {
      if (luma) {
        if (quantizer < 9) {
          scale = 2 * quantizer;
        } else {
          scale = quantizer + 8;
        }
      } else {
        scale = (quantizer + 13) / 2;
      }
    } else if (luma) {
      scale = 2 * quantizer - 16;
    } else {
      scale = quantizer - 6;
    }
    return scale;
  }

  /**
   * 11 gives 0, 10 gives 1, 01 gives 2, and each further leading 0 adds one (001 gives 3).
   */
  private final int readDcSizeChroma() throws IOException {
    if (readBits(1) == 0) {
      int size = 2;
      while (readBits(1) == 0) {
        size++;
      }
      return size;
    }
    if (readBits(1) == 1) {
      return 0;
    }
    return 1;
  }

  /**
   * 011 gives 0, 010 gives 3, 11 gives 1, 10 gives 2, and 001 gives 4 with each further leading 0
   * adding one.
   */
  private final int readDcSizeLuma() throws IOException {
    if (readBits(1) == 0) {
      if (readBits(1) == 1) {
        if (readBits(1) == 1) {
          return 0;
        }
        return 3;
      }
      int size = 4;
      while (readBits(1) == 0) {
        size++;
      }
      return size;
    }
    if (readBits(1) == 1) {
      return 1;
    }
    return 2;
  }

  /**
   * Low three bits of the first header byte.
   */
  public final int getRtpEndBit(byte[] header, int offset) {
    return header[offset] & 7;
  }

  /**
   * Type 0 when the top bit of the first byte is clear, otherwise 1 when the next bit is clear and
   * 2 when it is set.
   */
  public final int getRtpPictureType(byte[] header, int offset) {
    int type;
    if ((header[offset] & 0x80) == 0) {
      type = 0;
    } else if ((header[offset] & 0x40) == 0) {
      type = 1;
    } else {
      type = 2;
    }
    return type;
  }

  /**
   * Top three bits of the second header byte.
   */
  public final int getRtpSourceFormat(byte[] header, int offset) {
    return (header[offset + 1] & 0xE0) >> 5;
  }

  /**
   * Bits 3-5 of the first header byte.
   */
  public final int getRtpStartBit(byte[] header, int offset) {
    return (header[offset] & 0x38) >> 3;
  }

  /**
   * The fourth header byte, unsigned.
   */
  public final int getRtpTemporalRef(byte[] header, int offset) {
    return header[offset + 3] & 0xFF;
  }

  // largest level coded by the table for the given run (escape type 1)
  private final int getLevelOffset(int last, int run, int mbMode)
      throws IOException {
    // mbMode 3 or above (intra macroblocks) and the last flag choose one of four limit lists; a
    // run beyond the list returns -1.
    if (mbMode >= 3) {
      if (last == 0) {
        if (run == 0) {
          return 27;
        }
        if (run == 1) {
          return 10;
        }
        if (run == 2) {
          return 5;
        }
        if (run == 3) {
          return 4;
        }
        if (run <= 7) {
          return 3;
        }
        if (run <= 9) {
          return 2;
        }
        if (run <= 14) {
          return 1;
        }
        return -1;
      }
      if (run == 0) {
        return 8;
      }
      if (run == 1) {
        return 3;
      }
      if (run <= 6) {
        return 2;
      }
      if (run <= 20) {
        return 1;
      }
      return -1;
    }
    if (last == 0) {
      if (run == 0) {
        return 12;
      }
      if (run == 1) {
        return 6;
      }
      if (run == 2) {
        return 4;
      }
      if (run <= 6) {
        return 3;
      }
      if (run <= 10) {
        return 2;
      }
      if (run <= 26) {
        return 1;
      }
      return -1;
    }
    if (run == 0) {
      return 3;
    }
    if (run == 1) {
      return 2;
    }
    if (run <= 40) {
      return 1;
    }
    return -1;
  }

  /**
   * Blocks 1 and 3 take blocks 0 and 2 of this macroblock, blocks 0 and 2 take blocks 1 and 3 of
   * the left macroblock, and chroma the same chroma block on the left. A left macroblock must be
   * intra, in the packet and in the same row, otherwise 1 << (pixelDepth + 2).
   */
  private final int getDcPredLeft(int block) {
    int mb;
    if (block != 1 && block != 3) {
      mb = mbIndex - 1;
    } else {
      mb = mbIndex;
    }
    if (mb >= nextResyncMb && (mbIndex != rowStartMb || block == 1 || block == 3)
        && mbKinds[mb] == 2) {
      if (block != 0 && block != 2) {
        if (block != 1 && block != 3) {
          return dcCoefficients[mbIndex - rowStartMb - 1][block];
        }
        return dcCoefficients[mbIndex - rowStartMb][block - 1];
      }
      return dcCoefficients[mbIndex - rowStartMb - 1][block + 1];
    }
    return 1 << pixelDepth + 2;
  }

  /**
   * Bit length of the macroblock count with partial macroblocks rounded up: 176 x 144 gives 11 * 9
   * = 99 = 1100011, seven bits.
   */
  private final int getMbAddressBits() {
    return Integer.toBinaryString((frameWidth + 15) / 16
        * ((frameHeight + 15) / 16)).length();
  }

  /**
   * Stores, for the six blocks of one macroblock, the DC size and raw differential bits for
   * decodeIntraMb; sizes above 8 are followed by a marker bit.
   */
  private final void readDcDifferentials(int mbRow, int mbCol)
      throws IOException {
    for (int block = 0; block < 6; block++) {
      if (block < 4) {
        dcDifferentials[mbRow][mbCol][block][0] = readDcSizeLuma();
      } else {
        dcDifferentials[mbRow][mbCol][block][0] = readDcSizeChroma();
      }
      if (dcDifferentials[mbRow][mbCol][block][0] != 0) {
        dcDifferentials[mbRow][mbCol][block][1] = readBits(dcDifferentials[mbRow][mbCol][block][0]);
        if (dcDifferentials[mbRow][mbCol][block][0] > 8) {
          int marker = readBits(1);
          if (STRICT_CHECKS && marker != 1) {
            throw new IOException(
                "Error - marker bit expected after dct_dc_differential value in data partitioned");
          }
        }
      } else {
        dcDifferentials[mbRow][mbCol][block][1] = 0;
      }
    }
  }

  /**
   * Blocks 1 and 3 use blocks 0 and 2 of this macroblock, blocks 0 and 2 use blocks 1 and 3 of the
   * macroblock to the left; unavailable at the row start and, in MPEG-4, before the packet start.
   */
  private final void getMvCandidateLeft(int block, Point candidate) {
    int mb;
    if (block != 0 && block != 2) {
      mb = mbIndex;
    } else {
      mb = mbIndex - 1;
    }
    if (mb >= rowStartMb && (!mpeg4Stream || mb >= nextResyncMb)) {
      int srcBlock;
      if (block != 0 && block != 2) {
        srcBlock = block - 1;
      } else {
        srcBlock = block + 1;
      }
      int column = mb - mbRowIndex * mbsPerRow;
      candidate.x = mvGrid[column][srcBlock].x;
      candidate.y = mvGrid[column][srcBlock].y;
    } else {
      candidate.x = -2049;
    }
  }

  /**
   * Blocks 0 and 1 use blocks 2 and 3 of the macroblock above from prevMvGrid, unavailable in the
   * first row after a header or, in MPEG-4, when the macroblock above precedes the packet; blocks
   * 2 and 3 read slot 0 of this macroblock.
   */
  private final void getMvCandidateTop(int block, Point candidate) {
    int mb;
    if (block != 0 && block != 1) {
      mb = mbIndex;
    } else {
      mb = mbIndex - mbsPerRow;
    }
    if (headerResync && block < 2 || mpeg4Stream && mb < nextResyncMb) {
      candidate.x = -2049;
    } else if (block != 0 && block != 1) {
      candidate.x = mvGrid[mbColumn][0].x;
      candidate.y = mvGrid[mbColumn][0].y;
    } else {
      candidate.x = prevMvGrid[mbColumn][block + 2].x;
      candidate.y = prevMvGrid[mbColumn][block + 2].y;
    }
  }

  /**
   * Blocks 0 and 1 use block 2 of the above-right macroblock from prevMvGrid, unavailable in the
   * last column, in the first row after a header or, in MPEG-4, before the packet start; blocks 2
   * and 3 read slot 1 of this macroblock.
   */
  private final void getMvCandidateTopRight(int block, Point candidate) {
    int mb;
    if (block != 0 && block != 1) {
      mb = mbIndex;
    } else {
      mb = mbIndex - mbsPerRow + 1;
    }
    if (headerResync && block < 2 || mpeg4Stream && mb < nextResyncMb
        || block < 2 && mbColumn == mbsPerRow - 1) {
      candidate.x = -2049;
    } else if (block < 2) {
      candidate.x = prevMvGrid[mbColumn + 1][2].x;
      candidate.y = prevMvGrid[mbColumn + 1][2].y;
    } else {
      candidate.x = mvGrid[mbColumn][1].x;
      candidate.y = mvGrid[mbColumn][1].y;
    }
  }

  /**
   * For MPEG-4 with fcodeForward above 1, a non-zero code is widened by fcodeForward - 1 residual
   * bits to (|code| - 1) * fRange + residual + 1 with the code's sign: fcodeForward 2, code -3 and
   * residual 1 give -6. Other cases return the code.
   */
  private final int readMvDiffX(int fRange) {
    int code = readMvComponent();
    int diff;
    if (mpeg4Stream && fcodeForward != 1 && code != 0) {
      int residual = readBits(fcodeForward - 1);
      diff = (Math.abs(code) - 1) * fRange + residual + 1;
      if (code < 0) {
        diff = -diff;
      }
    } else {
      diff = code;
    }
    return diff;
  }

  /**
   * Same decoding as readMvDiffX, for the vertical component.
   */
  private final int readMvDiffY(int fRange) {
    int code = readMvComponent();
    int diff;
    if (mpeg4Stream && fcodeForward != 1 && code != 0) {
      int residual = readBits(fcodeForward - 1);
      diff = (Math.abs(code) - 1) * fRange + residual + 1;
      if (code < 0) {
        diff = -diff;
      }
    } else {
      diff = code;
    }
    return diff;
  }

  /**
   * Median by comparisons: 3, -1 and 5 give 3.
   */
  private final int medianOf3(int a, int b, int c) {
    return a >= b ? (b >= c ? b : (a >= c ? c : a)) : (a >= c ? a
        : (b >= c ? c : b));
  }

  /**
   * Returns the stored AC value (level * quantizer) predicting position: vertical (first column,
   * from the left) reads acColumnCache, horizontal (first row, from above) reads acRowCache.
   * Neighbours inside this macroblock are read directly; others must be intra, in the packet and,
   * on the left, in the same row, else 0.
   */
  private final int getAcPredictor(int block, int position, boolean vertical) {
    if (vertical) {
      if (block != 0 && block != 2) {
        if (block == 1 || block == 3) {
          return acColumnCache[block - 1][position / 8 - 1];
        }
        if (mbIndex - 1 >= nextResyncMb && mbIndex != rowStartMb
            && mbKinds[mbIndex - 1] == 2) {
          return acColumnCache[block][position / 8 - 1];
        }
      } else if (mbIndex - 1 >= nextResyncMb && mbIndex != rowStartMb
          && mbKinds[mbIndex - 1] == 2) {
        return acColumnCache[block + 1][position / 8 - 1];
      }
    } else if (block != 0 && block != 1) {
      if (block == 2 || block == 3) {
        return acRowCache[mbIndex - rowStartMb][block - 2][position - 1];
      }
      if (mbIndex - mbsPerRow >= nextResyncMb
          && mbKinds[mbIndex - mbsPerRow] == 2) {
        return acRowCache[mbIndex - rowStartMb][block][position - 1];
      }
    } else if (mbIndex - mbsPerRow >= nextResyncMb
        && mbKinds[mbIndex - mbsPerRow] == 2) {
      return acRowCache[mbIndex - rowStartMb][block + 2][position - 1];
    }
    return 0;
  }

  // largest run coded by the table for the given level (escape type 2)
  private final int getRunOffset(int last, int level, int mbMode)
      throws IOException {
    // Same layout as getLevelOffset, looked up by level instead of run.
    if (mbMode >= 3) {
      if (last == 0) {
        if (level == 1) {
          return 14;
        }
        if (level == 2) {
          return 9;
        }
        if (level == 3) {
          return 7;
        }
        if (level == 4) {
          return 3;
        }
        if (level == 5) {
          return 2;
        }
        if (level <= 10) {
          return 1;
        }
        if (level <= 27) {
          return 0;
        }
        return -1;
      }
      if (level == 1) {
        return 20;
      }
      if (level == 2) {
        return 6;
      }
      if (level == 3) {
        return 1;
      }
      if (level <= 8) {
        return 0;
      }
      return -1;
    }
    if (last == 0) {
      if (level == 1) {
        return 26;
      }
      if (level == 2) {
        return 10;
      }
      if (level == 3) {
        return 6;
      }
      if (level == 4) {
        return 2;
      }
      if (level <= 6) {
        return 1;
      }
      if (level <= 12) {
        return 0;
      }
      return -1;
    }
    if (level == 1) {
      return 40;
    }
    if (level == 2) {
      return 1;
    }
    if (level == 3) {
      return 0;
    }
    return -1;
  }

  /**
   * 17 bits for intra pictures or shapeType 2; coding types 1 and 3 use fcodeForward + 16, other
   * types max(fcodeForward, fcodeBackward) + 16, so fcodeForward 2 gives 18.
   */
  private final int getResyncMarkerBits() {
    if (vopCodingType != 0 && shapeType != 2) {
      if (vopCodingType != 1 && vopCodingType != 3) {
        return Math.max(fcodeForward, fcodeBackward) + 16;
      }
      return fcodeForward + 16;
    }
    return 17;
  }

  /**
   * Blocks 2 and 3 take blocks 0 and 1 of this macroblock; blocks 0, 1 and chroma read this
   * column's entries, which still hold the macroblock above. That macroblock must be intra and in
   * the packet, else 1 << (pixelDepth + 2).
   */
  private final int getDcPredTop(int block) {
    int mb;
    if (block != 2 && block != 3) {
      mb = mbIndex - mbsPerRow;
    } else {
      mb = mbIndex;
    }
    if (mb >= nextResyncMb && mbKinds[mb] == 2) {
      if (block != 0 && block != 1) {
        if (block != 2 && block != 3) {
          return dcCoefficients[mbIndex - rowStartMb][block];
        }
        return dcCoefficients[mbIndex - rowStartMb][block - 2];
      }
      return dcCoefficients[mbIndex - rowStartMb][block + 2];
    }
    return 1 << pixelDepth + 2;
  }

  // fixed point 8x8 inverse DCT; intra != 0 stores the result, otherwise adds it to the prediction
  private final void inverseDct(int[] block, int[] output, int outPos,
      int outStride, int intra) {
    // First pass runs down each of the eight columns (indices k, k + 8 ... k + 56) and writes back
    // in place; a column with only its top coefficient is filled with that value.
    int p1 = 7;
    int p2 = 15;
    int p3 = 23;
    int p4 = 31;
    int p5 = 39;
    int p6 = 47;
    int p7 = 55;
    int p0 = -1;
    while (p0 < 7) {
      p0++;
      int c0 = block[p0];
      p1++;
      int c1 = block[p1];
      p2++;
      int c2 = block[p2];
      p3++;
      int c3 = block[p3];
      p4++;
      int c4 = block[p4];
      p5++;
      int c5 = block[p5];
      p6++;
      int c6 = block[p6];
      p7++;
      int c7 = block[p7];
      if ((c1 | c2 | c3 | c4 | c5 | c6 | c7) == 0) {
        block[p7] = c0;
        block[p6] = c0;
        block[p5] = c0;
        block[p4] = c0;
        block[p3] = c0;
        block[p2] = c0;
        block[p1] = c0;
        continue;
      }
      // Every constant product is shifted right by 8, so the constants carry 8 fraction bits.
      int t0 = c0 + c4;
      int t1 = c0 - c4;
      int t2 = c2 + c6;
      int t3 = (362 * (c2 - c6) >> 8) - t2;
      int e0 = t0 + t2;
      int e3 = t0 - t2;
      int e1 = t1 + t3;
      int e2 = t1 - t3;
      int z13 = c5 + c3;
      int z10 = c5 - c3;
      int z11 = c1 + c7;
      int z12 = c1 - c7;
      int o7 = z11 + z13;
      int o11 = 362 * (z11 - z13) >> 8;
      int z5 = 473 * (z10 + z12) >> 8;
      int o10 = (277 * z12 >> 8) - z5;
      int o6 = (-669 * z10 >> 8) + z5 - o7;
      int o5 = o11 - o6;
      int o4 = o10 + o5;
      block[p0] = e0 + o7;
      block[p1] = e1 + o6;
      block[p2] = e2 + o5;
      block[p3] = e3 - o4;
      block[p4] = e3 + o4;
      block[p5] = e2 - o5;
      block[p6] = e1 - o6;
      block[p7] = e0 - o7;
    }
    int[] clip = dctClipTable;
    // Second pass works on rows, adds 2048 before >> 12 to round, and writes pixels through
    // dctClipTable, stored when intra is non-zero and added to the existing prediction otherwise;
    // row results are also written back into block.
    for (int row = 0; row < 8; row++) {
      int r0 = row * 8;
      int r1 = r0 + 1;
      int r2 = r0 + 2;
      int r3 = r0 + 3;
      int r4 = r0 + 4;
      int r5 = r0 + 5;
      int r6 = r0 + 6;
      int r7 = r0 + 7;
      int c0 = block[r0];
      int c1 = block[r1];
      int c2 = block[r2];
      int c3 = block[r3];
      int c4 = block[r4];
      int c5 = block[r5];
      int c6 = block[r6];
      int c7 = block[r7];
      if ((c1 | c2 | c3 | c4 | c5 | c6 | c7) == 0) {
        // A row with only its first term gives one rounded value for all eight pixels.
        int dc = c0 + 2048 >> 12;
        block[r7] = dc;
        block[r6] = dc;
        block[r5] = dc;
        block[r4] = dc;
        block[r3] = dc;
        block[r2] = dc;
        block[r1] = dc;
        block[r0] = dc;
        if (intra != 0) {
          int pixel = clip[0x3FF & dc];
          for (int k = 0; k < 8; k++) {
            output[outPos++] = pixel;
          }
        } else {
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
          output[outPos] = clip[0x3FF & output[outPos++] + dc];
        }
        outPos += outStride - 8;
      } else {
        int t0 = c0 + c4;
        int t1 = c0 - c4;
        int t2 = c2 + c6;
        int t3 = (362 * (c2 - c6) >> 8) - t2;
        int e0 = t0 + t2 + 2048;
        int e3 = t0 - t2 + 2048;
        int e1 = t1 + t3 + 2048;
        int e2 = t1 - t3 + 2048;
        int z13 = c5 + c3;
        int z10 = c5 - c3;
        int z11 = c1 + c7;
        int z12 = c1 - c7;
        int o7 = z11 + z13;
        int o11 = 362 * (z11 - z13) >> 8;
        int z5 = 473 * (z10 + z12) >> 8;
        int o10 = (277 * z12 >> 8) - z5;
        int o6 = (-669 * z10 >> 8) + z5 - o7;
        int o5 = o11 - o6;
        int o4 = o10 + o5;
        if (intra != 0) {
          output[outPos++] = clip[0x3FF & (block[r0] = e0 + o7 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r1] = e1 + o6 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r2] = e2 + o5 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r3] = e3 - o4 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r4] = e3 + o4 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r5] = e2 - o5 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r6] = e1 - o6 >> 12)];
          output[outPos++] = clip[0x3FF & (block[r7] = e0 - o7 >> 12)];
        } else {
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r0] = e0 + o7 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r1] = e1 + o6 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r2] = e2 + o5 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r3] = e3 - o4 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r4] = e3 + o4 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r5] = e2 - o5 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r6] = e1 - o6 >> 12)];
          output[outPos] = clip[0x3FF & output[outPos++] + (block[r7] = e0 - o7 >> 12)];
        }
        outPos += outStride - 8;
      }
    }
  }

  // swaps current and reference pictures and pads the new reference if needed
  private final void prepareFrame() {
    // After the swap curFrame is the older picture, to be overwritten, and refFrame the one just
    // finished.
    FrameBuffer previous = curFrame;
    curFrame = refFrame;
    refFrame = previous;
    blockOutputs[0] = curFrame.Y;
    blockOutputs[1] = curFrame.Y;
    blockOutputs[2] = curFrame.Y;
    blockOutputs[3] = curFrame.Y;
    blockOutputs[4] = curFrame.Cb;
    blockOutputs[5] = curFrame.Cr;
    // In padded modes the padded copy is rebuilt from the new reference for every picture and the
    // strides reset from frameWidth.
    if (altPrediction == 1 || mpeg4Stream) {
      lumaStride = frameWidth + 32;
      chromaStride = lumaStride >> 1;
      padFrameBorders(refFrame.Y, paddedFrame.Y, frameWidth, frameHeight,
          lumaStride, 16);
      padFrameBorders(refFrame.Cb, paddedFrame.Cb, chromaWidth,
          frameHeight >> 1, chromaStride, 8);
      padFrameBorders(refFrame.Cr, paddedFrame.Cr, chromaWidth,
          frameHeight >> 1, chromaStride, 8);
    }
    // Decoding restarts at macroblock 0 with the packet start at 0.
    mbRowIndex = 0;
    mbIndex = 0;
    nextResyncMb = 0;
  }

  /**
   * True once mbIndex reaches the macroblock count; it then also closes the GOB state and, when
   * deblockFlag is 1, filters curFrame's three planes, horizontal edges before vertical ones. Each
   * call that finds the end filters the picture again.
   */
  private final boolean isVopEnd() {
    if (mbIndex == mbRows * mbsPerRow) {
      vopEnded = true;
      gobStarted = false;
      if (deblockFlag == 1) {
        deblockHorizontalEdges(curFrame.Y, 0);
        deblockVerticalEdges(curFrame.Y, 0);
        deblockHorizontalEdges(curFrame.Cb, 1);
        deblockVerticalEdges(curFrame.Cb, 1);
        deblockHorizontalEdges(curFrame.Cr, 1);
        deblockVerticalEdges(curFrame.Cr, 1);
      }
      return true;
    }
    vopEnded = false;
    return false;
  }

  /**
   * Peeks numBits from the next byte boundary without consuming: it skips the stuffing left in the
   * current byte, or when aligned a following 0x7F or 0xFF byte, then keeps the low numBits.
   * numBits plus the skipped bits must stay within 32.
   */
  private final int nextBitsByteAligned(int numBits) throws IOException {
    if (STRICT_CHECKS && numBits > 26) {
      throw new IOException("nextBitsByteAligned() doesn't support more than 26 bits:"
          + numBits);
    }
    int stuffing = bitCount & 7;
    int bits;
    if (stuffing == 0) {
      if ((peekBits(8) & 0x7F) != 127) {
        return peekBits(numBits);
      }
      bits = peekBits(8 + numBits);
    } else {
      bits = peekBits(stuffing + numBits);
    }
    // Keeps the low numBits, dropping the stuffing bits above them.
    return bits << 32 - numBits >>> 32 - numBits;
  }

  /**
   * Consumes at least one bit and then up to the byte boundary: with 13 bits buffered it reads 5,
   * and when already aligned a whole byte.
   */
  private final void alignToByte() throws IOException {
    readBits(1);
    while ((bitCount & 7) != 0) {
      readBits(1);
    }
  }

  /**
   * When a GOB start with a 22-bit code of 33 to 62 is found, consumes it, opens the GOB and sets
   * headerResync. The GOB number, the low 5 bits (35 gives 3), moves mbRowIndex and mbIndex when
   * it differs from the expected row; the optional 2 bits, 2 more bits and a 5-bit quantizer
   * follow. Other codes are left unread after a message.
   */
  private final void readGobHeader() {
    if (findGobStartCode()) {
      int code = peekBits(22);
      if (code >= 33 && code <= 62) {
        skipBits(22);
        gobStarted = true;
        headerResync = true;
        int gobNumber = code & 0x1F;
        if (gobNumber != mbRowIndex) {
          mbRowIndex = gobNumber;
          mbIndex = mbRowIndex * mbsPerRow;
        }
        if (gobExtension != 0) {
          skipBits(2);
        }
        readBits(2);
        quantizer = readBits(5);
      } else {
        System.out.println("Unknown GOB SC:" + code);
      }
    }
  }

  /**
   * Consumes a group header: start code, 18 bits of time fields, two flags, byte alignment, then
   * any user data blocks.
   */
  private final void readGroupOfVop() throws IOException {
    int startCode = readBits(32);
    if (STRICT_CHECKS && startCode != 0x000001B3) {
      throw new IOException("group_of_vop_start_code isn't available although parseGroupOfVOPHeader() was called");
    }
    readBits(18);
    readBits(1);
    readBits(1);
    alignToByte();
    while (peekBits(32) == 0x000001B2) {
      skipUserData();
    }
  }

  /**
   * Scans bit by bit to the next 17-bit value 1 and classifies the 22-bit code there. 32 starts a
   * picture: temporal reference, type byte, optional extended type, quantizer and flags are read,
   * setFrameFormat runs on a format change and prepareFrame swaps pictures, returning 0. 63 is
   * consumed and returns 1; other codes return 3 unless a GOB is open, when they are consumed and
   * 0 returned; 2 marks an unsupported header.
   */
  private final int readPictureHeader() {
    while (peekBits(17) != 1) {
      skipBits(1);
    }
    int code = peekBits(22);
    if (code != 32 && code != 63 && !gobStarted) {
      return 3;
    }
    skipBits(22);
    if (code == 32) {
      gobStarted = true;
    } else if (code == 63) {
      return 1;
    }
    if (code == 32) {
      gobStarted = true;
      int temporalRef = readBits(8);
      headerByte = readBits(8);
      // The low 3 bits select the source format; 7 means an extended type follows.
      formatIndex = headerByte & 7;
      if (formatIndex == 7) {
        int result = readSourceFormat();
        if (result == 2) {
          return result;
        }
      } else {
        // The next 5 bits carry the coding type in bit 4 and altPrediction in bit 3; any of bits
        // 0-2 set returns 2.
        sourceFormat = formatIndex;
        headerByte = readBits(5);
        if ((headerByte & 7) != 0) {
          return 2;
        }
        vopCodingType = headerByte >> 4 & 1;
        altPrediction = (headerByte & 8) >> 3;
      }
      displayTime = temporalRef;
      quantizer = readBits(5);
      if (formatIndex != 7) {
        gobExtension = readBits(1);
        if (gobExtension != 0) {
          readBits(2);
        }
      }
      // A 1 in this bit returns 2.
      if (readBits(1) == 1) {
        return 2;
      }
      if (sourceFormat != currentFormat) {
        int result = setFrameFormat(sourceFormat, altPrediction);
        if (result == 2) {
          return result;
        }
      }
      prepareFrame();
      headerResync = true;
    }
    return 0;
  }

  /**
   * Parses a volume header: skips start code and identification fields, reads shapeType,
   * vopTimeRes and the frame size, passed to setFrameFormat as format 6 (an IOException if it does
   * not fit), then interlacing, sprite, complexity estimation and data partitioning flags.
   * Enabling data partitioning allocates the partition arrays; unused fields are read and dropped
   * to keep position.
   */
  private final void readVolHeader() throws IOException {
    readBits(28);
    readBits(4);
    int randomAccess = readBits(1);
    if (STRICT_CHECKS && randomAccess != 0) {
      throw new IOException(
          "Error in bitstream - Random Accessible VOL must be '0'");
    }
    int typeIndication = readBits(8);
    if (typeIndication != 1) {
      if (STRICT_CHECKS && !msStream) {
        throw new IOException(
            "Error in bitstream - Do not support video object types other then Simple: "
                + typeIndication);
      }
      System.out.println("VideoObjectTypeIndication:" + typeIndication);
    }

    if (readBits(1) == 1) {
      int verId = readBits(4);
      if (STRICT_CHECKS && verId != 1) {
        throw new IOException(
            "Error in bitstream - video_object_layer_verid must be '1'");
      }
      readBits(3);
    } else if (STRICT_CHECKS && !msStream) {
      throw new IOException(
          "Error in bitstream - is_object_layer_identifier must be '1'");
    }

    if (readBits(4) == 15) {
      readBits(8);
      readBits(8);
    } else if (STRICT_CHECKS && !msStream) {
      throw new IOException(
          "Error in bitstream - aspect ration must be extended PAR");
    }

    if (readBits(1) == 1) {
      readBits(2);
      readBits(1);
      if (readBits(1) == 1) {
        readBits(15);
        readBits(1);
        readBits(15);
        readBits(1);
        readBits(15);
        readBits(1);
        readBits(3);
        readBits(11);
        readBits(1);
        readBits(15);
        readBits(1);
      }
    }
    shapeType = readBits(2);
    if (STRICT_CHECKS && shapeType != 0) {
      throw new IOException(
          "Error in bitstream - video_object_layer_shape must be 0 (rectangle)");
    }

    int markerBit = readBits(1);
    if (STRICT_CHECKS && markerBit != 1) {
      throw new IOException("Error in bitstream 4 - no marker bit");
    }
    vopTimeRes = readBits(16);
    markerBit = readBits(1);
    if (STRICT_CHECKS && markerBit != 1) {
      throw new IOException("Error in bitstream 5 - no marker bit");
    }
    // A fixed-rate increment follows with the same width rule as the VOP time field and is
    // discarded.
    if (readBits(1) == 1) {
      readBits(Integer.toBinaryString(vopTimeRes - 1).length());
    } else if (STRICT_CHECKS && !msStream) {
      throw new IOException(
          "Error in bitstream - fixed_vop_rate must be '1'");
    }

    if (shapeType != 2) {
      if (shapeType == 0) {
        markerBit = readBits(1);
        if (STRICT_CHECKS && markerBit != 1) {
          throw new IOException("Error in bitstream 6 - no marker bit");
        }
        frameWidth = readBits(13);

        markerBit = readBits(1);
        if (STRICT_CHECKS && markerBit != 1) {
          throw new IOException("Error in bitstream 7 - no marker bit");
        }
        frameHeight = readBits(13);

        if (setFrameFormat(6, 0) != 0) {
          throw new IOException("Frame size not supported: " + frameWidth
              + "x" + frameHeight);
        }
        markerBit = readBits(1);
        if (STRICT_CHECKS && markerBit != 1) {
          throw new IOException("Error in bitstream 8 - no marker bit");
        }
      }
      interlaced = readBits(1);
      if (STRICT_CHECKS && interlaced == 1) {
        throw new IOException("interlaced isn't supported");
      }
      int obmcDisable = readBits(1);
      if (STRICT_CHECKS && obmcDisable != 1) {
        throw new IOException(
            "Error in bitsream - obmc_disavle must be '1'");
      }

      spriteEnabled = readBits(1);
      if (STRICT_CHECKS && spriteEnabled != 0) {
        throw new IOException(
            "Error in bitstream - Static or GMC sprites are not supported");
      }
      if (shapeType != 0) {
        readBits(1);
      }
      int not8Bit = readBits(1);
      if (STRICT_CHECKS && not8Bit != 0) {
        throw new IOException(
            "Error in bitstream - not_8_bit must be '0'");
      }

      if (shapeType == 3) {
        readBits(1);
        readBits(1);
        readBits(1);
      }

      int quantType = readBits(1);
      if (STRICT_CHECKS && quantType != 0) {
        throw new IOException(
            "Error in bitstream - quant_type must be '0'");
      }

      complexityEst = readBits(1);
      if (complexityEst == 0) {
        if (STRICT_CHECKS && !msStream) {
          throw new IOException(
              "Error in bitstream - complextity_estimation_disable must be '1'");
        }
        readComplexityEstimation();
      }
      if (readBits(1) != 0) {
        if (STRICT_CHECKS && !msStream) {
          throw new IOException(
              "Error in bitstream - resync_marker_disable must be '0'");
        }
      }
      // Partition arrays are allocated only here, so data-partitioned decoding needs this header
      // first.
      dataPartitioned = readBits(1);
      if (dataPartitioned == 1) {
        System.out.println("Data Partitioned is on");
        readBits(1);
        mbCodeMap = new int[128][128];
        dquantCodes = new int[128][128];
        dcDifferentials = new int[128][128][6][2];
        acPredFlags = new boolean[128][128];
        codedBlockPatterns = new int[128][128];
        skipFlags = new boolean[128][128];
        mvDifferences = new int[128][128][4][2];
      }
      scalability = readBits(1);
      if (STRICT_CHECKS && scalability != 0) {
        throw new IOException(
            "Error in bitstream - scalability must be '0'");
      }
    }
  }

  /**
   * Consumes a video packet header after alignment: the resync marker, the packet's first
   * macroblock number into nextResyncMb, a new quantizer (also prevQuant) and, when the extension
   * bit is 1, repeated timing and coding fields that are read and discarded.
   */
  private final void readVideoPacketHeader() throws IOException {
    alignToByte();
    readBits(getResyncMarkerBits());

    // Width from getMbAddressBits, seven bits for a 99-macroblock picture.
    nextResyncMb = readBits(getMbAddressBits());
    if (STRICT_CHECKS && nextResyncMb != mbIndex) {
      throw new IOException(
          "Error - MB number in Video Packet Header doesn't match internal MB number, need to resynchronize");
    }

    if (shapeType != 2) {
      quantizer = readBits(mbNumBits);
      prevQuant = quantizer;
    }
    if (readBits(1) == 1) {
      int bit;
      do {
        bit = readBits(1);
      } while (bit != 0);

      int flag = readBits(1);
      if (STRICT_CHECKS && flag != 1) {
        throw new IOException(
            "no marker bit in parseVideoPacketHeader");
      }

      readBits(Integer.toBinaryString(vopTimeRes - 1).length());

      flag = readBits(1);
      if (STRICT_CHECKS && flag != 1) {
        throw new IOException(
            "no marker bit in parseVideoPacketHeader");
      }

      int codingType = readBits(2);
      if (STRICT_CHECKS && vopCodingType != codingType) {
        throw new IOException(
            "VOP coding type in Video Packet is different from coding type in VOP header");
      }
      if (shapeType != 2) {
        int dcVlcThr = readBits(3);
        if (STRICT_CHECKS && dcVlcThr != intraDcVlcThr) {
          throw new IOException(
              "VOP intra DC VLC Thr in Video Packet is different from intra DC VLC Thr in VOP header");
        }

        if (codingType != 0) {
          int fcode = readBits(3);
          if (STRICT_CHECKS && fcodeForward != fcode) {
            throw new IOException(
                "VOP fcode forward in Video Packet is different from fcode forward in VOP header");
          }
        }

        if (codingType == 2) {
          readBits(3);
        }
      }
    }
  }

  /**
   * Chroma prediction for a four-vector macroblock: the four luma vectors are summed and divided
   * by 8 with the rounding below, limited to the padded chroma plane and split into whole and half
   * pixels; it always reads paddedFrame.
   */
  private final void compensateChroma4Mv() {
    int pixX = 0;
    int pixY = 0;
    for (int block = 0; block < 4; block++) {
      pixX += mvGrid[mbColumn][block].x;
      pixY += mvGrid[mbColumn][block].y;
    }
    // sum >> 3 plus a correction from the sum's low four bits: 0-2 add 0, 3-7 add 1, 8-13 add 0,
    // 14-15 add 1; sum 6 gives 1 and sum 13 gives 1.
    pixX = (pixX >> 3)
        + ((pixX & 0xF) < 3 ? 0 : (pixX & 0xF) < 8 ? 1 : (pixX & 0xF) < 14 ? 0
            : 1);
    pixY = (pixY >> 3)
        + ((pixY & 0xF) < 3 ? 0 : (pixY & 0xF) < 8 ? 1 : (pixY & 0xF) < 14 ? 0
            : 1);
    // Limits the vector as compensateMacroblock does, using the 8-pixel chroma border.
    int curRow = chromaRefPos / chromaStride;
    int curCol = chromaRefPos - curRow * chromaStride;
    if (2 * curCol + pixX < 0) {
      pixX = -curCol * 2;
    } else if (2 * curCol + pixX > 2 * (chromaWidth + 16)) {
      pixX = 2 * (chromaWidth + 16 - curCol) - 16;
    }
    if (2 * curRow + pixY < 0) {
      pixY = -curRow * 2;
    } else if (2 * curRow + pixY > 2 * (frameHeight / 2 + 16)) {
      pixY = 2 * (frameHeight / 2 + 16 - curRow) - 16;
    }

    int fracX = pixX & 1;
    pixX >>= 1;
    int fracY = pixY & 1;
    pixY >>= 1;

    final int dstPos = chromaPos;
    int[] dstCb = curFrame.Cb;
    int[] dstCr = curFrame.Cr;
    int srcPos = chromaRefPos + pixY * chromaStride + pixX;

    int[] refCb = paddedFrame.Cb;
    int[] refCr = paddedFrame.Cr;
    if (fracX != 0 && fracY != 0) {
      interpolate8x8Both(refCr, srcPos, dstCr, dstPos, chromaStride,
          chromaWidth);
      interpolate8x8Both(refCb, srcPos, dstCb, dstPos, chromaStride,
          chromaWidth);
    } else if (fracX == 0 && fracY == 0) {
      copyBlock8x8(refCr, srcPos, dstCr, dstPos, chromaStride, chromaWidth);
      copyBlock8x8(refCb, srcPos, dstCb, dstPos, chromaStride, chromaWidth);
    } else {
      interpolate8x8Mixed(refCr, srcPos, dstCr, dstPos, fracX, fracY,
          chromaStride, chromaWidth);
      interpolate8x8Mixed(refCb, srcPos, dstCb, dstPos, fracX, fracY,
          chromaStride, chromaWidth);
    }
  }

  /**
   * Compensates one 8x8 luma block of a four-vector macroblock from paddedFrame; offX puts blocks
   * 1 and 3 eight columns right, offY blocks 2 and 3 eight rows down, and the vector is limited at
   * the block's own position.
   */
  private final void compensateLumaBlock(int block) {
    int mvX = mvGrid[mbColumn][block].x;
    int mvY = mvGrid[mbColumn][block].y;
    int curRow = lumaRefPos / lumaStride;
    int curCol = lumaRefPos - curRow * lumaStride;
    int offX = block != 0 && block != 2 ? 8 : 0;
    int offY = block != 0 && block != 1 ? 8 : 0;
    if (2 * (curCol + offX) + mvX < 0) {
      mvX = -((curCol + offX) * 2);
    } else if (2 * (curCol + offX) + mvX > 2 * (frameWidth + 32)) {
      mvX = 2 * (frameWidth + 32 - curCol - offX) - 32;
    }
    if (2 * (curRow + offY) + mvY < 0) {
      mvY = -(2 * (curRow + offY));
    } else if (2 * (curRow + offY) + mvY > 2 * (frameHeight + 32)) {
      mvY = 2 * (frameHeight + 32 - curRow - offY) - 32;
    }
    int pixX = mvX >> 1;
    int fracX = mvX & 1;
    int pixY = mvY >> 1;
    int fracY = mvY & 1;
    int[] dstPlane = curFrame.Y;
    int dstPos = lumaPos + (offX + offY * frameWidth);
    int[] refPlane = paddedFrame.Y;
    int refPos = lumaRefPos + offX + (pixY + offY) * lumaStride + pixX;
    if (fracX != 0 && fracY != 0) {
      interpolate8x8Both(refPlane, refPos, dstPlane, dstPos, lumaStride,
          frameWidth);
    } else if (fracX == 0 && fracY == 0) {
      copyBlock8x8(refPlane, refPos, dstPlane, dstPos, lumaStride, frameWidth);
    } else {
      interpolate8x8Mixed(refPlane, refPos, dstPlane, dstPos, fracX, fracY,
          lumaStride, frameWidth);
    }
  }

  // AC prediction for an intra block without coded coefficients
  private final void applyAcPrediction(boolean predFromLeft,
      boolean acPredEnabled, int blockIdx) {
    // For each of the seven positions, the predicted value rescaled to this quantizer becomes the
    // record for later blocks and, if non-zero, the dequantized coefficient, while the record in
    // the other direction is zeroed; without AC prediction both are zeroed.
    for (int k = 0; k < 7; k++) {
      if (acPredEnabled) {
        if (predFromLeft) {
          int acPred = getAcPredictor(blockIdx, 8 * (k + 1), predFromLeft);
          acColumnCache[blockIdx][k] = divideRounded(acPred, quantizer) * quantizer;
          if (acPred != 0) {
            dctCoefficients[blockIdx][8 * (k + 1)] = dequantize(divideRounded(
                acPred, quantizer)) * coefWeights[8 * (k + 1)];
          }
          acRowCache[mbIndex - rowStartMb][blockIdx][k] = 0;
        } else {
          int acPred = getAcPredictor(blockIdx, k + 1, predFromLeft);
          acRowCache[mbIndex - rowStartMb][blockIdx][k] = divideRounded(acPred,
              quantizer) * quantizer;
          if (acPred != 0) {
            dctCoefficients[blockIdx][k + 1] = dequantize(divideRounded(acPred,
                quantizer)) * coefWeights[k + 1];
          }
          acColumnCache[blockIdx][k] = 0;
        }
      } else {
        acRowCache[mbIndex - rowStartMb][blockIdx][k] = 0;
        acColumnCache[blockIdx][k] = 0;
      }
    }
  }

  /**
   * Sets the size for format 1, 2 or 3 (128x96, 176x144, 352x288) or keeps the current size for 6,
   * checks it against the constructor's cache sizes, fills the row offset tables, allocates new
   * current and reference pictures and sets strides and the padded picture for the mode. Returns
   * 0, or 2 for another format or a size too large, possibly after frameWidth and frameHeight were
   * already changed.
   */
  private final int setFrameFormat(int format, int altPred) {
    switch (format) {
      case 1:
        frameWidth = 128;
        frameHeight = 96;
        break;
      case 2:
        frameWidth = 176;
        frameHeight = 144;
        break;
      case 3:
        frameWidth = 352;
        frameHeight = 288;
        break;
      case 6:
        break;
      default:
        return 2;
    }
    // MPEG-4 streams flagged msStream round partial macroblocks up, others truncate: height 150
    // gives 10 rows and 160 lines, or 9 rows.
    int rowsNeeded = mpeg4Stream && msStream ? (frameHeight + 15) / 16
        : frameHeight >> 4;
    int colsNeeded = mpeg4Stream && msStream ? (frameWidth + 15) / 16
        : frameWidth >> 4;
    // At most 36 rows, fewer than 88 columns and fewer than 2048 macroblocks.
    if (rowsNeeded > rowLumaStart.length || colsNeeded >= mvGrid.length
        || rowsNeeded * colsNeeded >= mbKinds.length) {
      return 2;
    }
    if (mpeg4Stream && msStream) {
      mbRows = (frameHeight + 15) / 16;
      frameHeight = mbRows * 16;
    } else {
      mbRows = frameHeight >> 4;
    }
    if (mpeg4Stream && msStream) {
      mbsPerRow = (frameWidth + 15) / 16;
      frameWidth = mbsPerRow * 16;
    } else {
      mbsPerRow = frameWidth >> 4;
    }
    // At 176 wide, row 1 starts at luma 2816 and chroma 704, and in the padded planes (strides 208
    // and 104) at 16 + 208 * 32 = 6672 and 8 + 104 * 16 = 1672.
    for (int row = 0; row < mbRows; row++) {
      rowLumaStart[row] = (frameWidth << 4) * row;
      rowChromaStart[row] = (frameWidth << 2) * row;
      rowLumaRef[row] = 16 + (32 + frameWidth << 4) * (row + 1);
      rowChromaRef[row] = 8 + (16 + (frameWidth >> 1) << 3) * (row + 1);
    }
    chromaWidth = frameWidth >> 1;
    rowStride = frameWidth << 3;
    curFrame = new FrameBuffer(frameWidth, frameHeight);
    refFrame = new FrameBuffer(frameWidth, frameHeight);
    blockStrides[0] = frameWidth;
    blockStrides[1] = frameWidth;
    blockStrides[2] = frameWidth;
    blockStrides[3] = frameWidth;
    blockStrides[4] = chromaWidth;
    blockStrides[5] = chromaWidth;
    // Only the H.263 mode without altPred uses the unpadded reference.
    if (altPred != 1 && !mpeg4Stream) {
      lumaStride = frameWidth;
      chromaStride = lumaStride >> 1;
      paddedFrame = null;
    } else {
      lumaStride = frameWidth + 32;
      chromaStride = lumaStride >> 1;
      paddedFrame = new FrameBuffer(frameWidth + 32, frameHeight + 32);
    }
    currentFormat = format;
    return 0;
  }

  /**
   * Consumes a following 22-bit code 63 either at the current position or after zero stuffing to
   * the byte boundary; otherwise nothing.
   */
  private final void skipToStartCode() {
    if (peekBits(22) == 63) {
      skipBits(22);
      return;
    }
    int stuffing = bitCount & 7;
    if (peekBits(stuffing) != 0) {
      return;
    }
    if (peekBits(stuffing + 22) == 63) {
      skipBits(stuffing + 22);
    }
  }

  /**
   * Only when the next 16 bits are zero, steps one bit at a time until a 17-bit value of 1 is next
   * or a byte boundary is reached; true when the prefix was found.
   */
  private final boolean findGobStartCode() {
    if (peekBits(16) == 0) {
      int bits;
      while ((bits = peekBits(17)) != 1 && (bitCount & 7) != 0) {
        skipBits(1);
      }
      return bits == 1;
    }
    return false;
  }

  /**
   * Threshold 0 always uses the separate DC code and 7 never; otherwise it is used while prevQuant
   * is below dcThresholds[intraDcVlcThr - 1], so with threshold 1 quantizer 12 uses it and 13
   * codes the DC as a coefficient.
   */
  private final boolean usesDcVlc() {
    if (intraDcVlcThr == 0) {
      return true;
    }
    if (intraDcVlcThr == 7) {
      return false;
    }
    return prevQuant < dcThresholds[intraDcVlcThr - 1];
  }

  /**
   * Consumes a 32-bit start code, then whole bytes until the next three are the 0x000001 start
   * code prefix.
   */
  private final void skipUserData() throws IOException {
    readBits(32);
    while (peekBits(24) != 1) {
      readBits(8);
    }
  }
}
