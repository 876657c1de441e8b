/*
 * Reads the picture width and height from an H.264 SPS NAL unit into the static width and height
 * fields. parseSPS first strips emulation prevention bytes, then walks the SPS syntax with the bit
 * readers u, ue and se. These readers share the static startBit cursor, so each read continues
 * where the previous one stopped. Fields not needed for the size are read only to move the cursor
 * past them, and all state is static and shared across calls.
 */
package com.velromex.videotrans;

import android.util.Log;

// Parse H.264 SPS NAL unit (NALU)
public class AvcNaluParser {
    private static final String TAG = "AvcNaluParser";
    /**
     * Only a parse that reaches the SPS branch sets these; otherwise they keep their earlier
     * values.
     */
    public static int width, height;

    private static final int NALU_TYPE_SPS = 7;
    /**
     * Each read leaves this just past the bits it consumed.
     */
    private static int startBit;// 读写起始位置

    /*
     * 去除防竞争字节: 把 "00 00 03" 还原为 "00 00"
     */
    public static byte[] emulation_prevent(byte[] spsPpsData) {
        // Removes each 03 that follows two zero bytes, e.g. 00 00 03 01 becomes 00 00 01. The last
        // two bytes are copied as they are, because no full pattern can start there.
        int i = 0;
        int len = spsPpsData.length;

        byte[] newByte = new byte[spsPpsData.length];
        int newCount = 0;
        while (i < len) {
            if(i< len-2){
                // 检查 "00 00 03"
                int sum = 0;
                // XOR with the pattern bytes makes sum zero only when all three bytes match.
                sum |= spsPpsData[i] ^ 0x00;
                sum |= spsPpsData[i + 1] ^ 0x00;
                sum |= spsPpsData[i + 2] ^ 0x03;
                if (sum == 0) {
                    // Keeps the two zeros, skips the 03, and resumes after it.
                    newByte[newCount++] = spsPpsData[i++];
                    newByte[newCount++] = spsPpsData[i++];
                    // 前面俩个0被留下来了
                    i++;
                    continue;
                }
                // 一般情况就原样传递
                newByte[newCount++] = spsPpsData[i++];
            }else newByte[newCount++] = spsPpsData[i++];
        }

        // 拷贝正确长度到最终数据
        byte[] rightLen = new byte[newCount];
        System.arraycopy(newByte, 0, rightLen, 0, newCount);

        return rightLen;
    }

    /**
     * Expects the NAL header byte first, with no start code in front. Returns false and leaves
     * width and height alone when the NAL type is not 7.
     */
    public static boolean parseSPS(byte[] spsData) {
        boolean isParsed = false;
        spsData = AvcNaluParser.emulation_prevent(spsData);

        // Reading from bit 0 resets the shared cursor; every later call passes -1 to continue from
        // it.
        int forbidden_zero_bit = u(spsData, 1, 0);

        int nal_ref_idc = u(spsData, 2, -1);

        int nal_unit_type = u(spsData, 5, -1);

        if (nal_unit_type == NALU_TYPE_SPS) { // SPS
            int profile_idc = u(spsData, 8, -1);
            // The four constraint flags are read only to move the cursor past them.
            u(spsData, 1, -1);
            u(spsData, 1, -1);
            u(spsData, 1, -1);
            u(spsData, 1, -1);
            // read reserved_zero_4bits u(4)
            u(spsData, 4, -1);

            int level_idc = u(spsData, 8, -1);

            int seq_parameter_set_id = ue(spsData, -1);

            // Only these four profiles carry the chroma, bit depth and scaling fields; other
            // profiles go straight to the frame-number fields.
            if (profile_idc == 100 || profile_idc == 110 ||
                    profile_idc == 122 || profile_idc == 144) {

                int chroma_format_idc = ue(spsData, -1);
                if (chroma_format_idc == 3) {
                    int residual_colour_transform_flag = u(spsData, 1, -1);
                }

                int bit_depth_luma_minus8 = ue(spsData, -1);
                int bit_depth_chroma_minus8 = ue(spsData, -1);
                int qpprime_y_zero_transform_bypass_flag = u(spsData, 1, -1);

                int seq_scaling_matrix_present_flag = u(spsData, 1, -1);

                // Each present scaling list (4x4 for the first six, 8x8 after) is skipped by
                // reading its delta_scale values, until one gives a next scale of 0.
                if (seq_scaling_matrix_present_flag != 0) {
                    // There are eight lists, or twelve when chroma_format_idc is 3.
                    for (int i = 0; i < (chroma_format_idc != 3 ? 8 : 12); i++) {
                        // seq_scaling_list_present_flag[i]
                        if (u(spsData, 1, -1) != 0) {
                            int lastScale = 8, nextScale = 8;
                            for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
                                if (nextScale != 0) {
                                    nextScale = (lastScale + se(spsData, -1) + 256) % 256;
                                }
                                lastScale = (nextScale == 0) ? lastScale : nextScale;
                            }
                        }
                    }
                }
            }

            int log2_max_frame_num_minus4 = ue(spsData, -1);
            int pic_order_cnt_type = ue(spsData, -1);

            // Only types 0 and 1 add fields here; any other type reads nothing more before
            // num_ref_frames.
            if (pic_order_cnt_type == 0) {
                int log2_max_pic_order_cnt_lsb_minus4 = ue(spsData, -1);
            } else if (pic_order_cnt_type == 1) {
                u(spsData, 1, -1);
                se(spsData, -1);
                se(spsData, -1);
                int num_ref_frames_in_pic_order_cnt_cycle = ue(spsData, -1);
                for (short b = 0; b < num_ref_frames_in_pic_order_cnt_cycle; b++) {
                    // 仅跳过 offset_for_ref_frame，不使用读到的值
                    se(spsData, -1);
                }
            }

            int num_ref_frames = ue(spsData, -1);
            int gaps_in_frame_num_value_allowed_flag = u(spsData, 1, -1);
            int pic_width_in_mbs_minus1 = ue(spsData, -1);

            // 宽
            width = (pic_width_in_mbs_minus1 + 1) * 16;

            // Example: pic_height_in_map_units_minus1 = 14 gives a height of 240 when
            // frame_mbs_only_flag is 1 and 480 when it is 0. pic_width_in_mbs_minus1 = 19 gives a
            // width of 320.
            int pic_height_in_map_units_minus1 = ue(spsData, -1);
            int frame_mbs_only_flag = u(spsData, 1, -1);

            // 高
            height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16;

            isParsed = true;
        }
        return isParsed;
    }

    /**
     * Maps ue codes to signed values in the order 0, 1, -1, 2, -2. For example, val 3 gives
     * (+1)·ceil(1.5) = 2 and val 4 gives (−1)·2 = −2.
     */
    public static int se(byte[] data, int tempStartBit) {

        int val = ue(data, tempStartBit);
        return (int) (((Math.pow((-1), val + 1)) * Math.ceil(val / 2.0)));
    }

    /**
     * Reads bitCount bits, most significant first, into a short. It starts at tempStartBit, or at
     * the shared cursor when that is -1, and leaves the cursor just past the bits read.
     */
    public static short u(byte[] data, int bitCount, int tempStartBit) {
        // 读起始位置
        if (tempStartBit == -1) tempStartBit = startBit;
        short getByte = 0;
        // read BitCount bit
        for (short T = 0; T < bitCount; T++) {
            getByte <<= 1;
            // 当前位在字节内的掩码, 从最高位(0x80)开始
            int bitR = 0x80 >> (tempStartBit % 8);
            // 取 data[tempStartBit / 8] 中对应的位
            int temp = data[tempStartBit / 8] & bitR;
            if (temp != 0) {
                getByte++;
            }
            tempStartBit += 1;
        }
        startBit = tempStartBit;
        return getByte;
    }

    /**
     * Decodes one Exp-Golomb code by counting zeros up to the first 1, then reading that many more
     * bits. Example: bits 00111 give two zeros, then 11 = 3, so the value is 2^2 − 1 + 3 = 6.
     */
    public static short ue(byte[] data, int tempStartBit) {
        // 读起始位置
        if (tempStartBit == -1) tempStartBit = startBit;

        short iLeadingZeroBits = -1;
        short bit = 0;
        while (bit != 1) {
            // The local position is advanced by hand, because a call with an explicit start
            // position moves only the shared cursor.
            bit = u(data, 1, tempStartBit);// 读取下一位
            tempStartBit += 1;
            iLeadingZeroBits += 1; // 连续读0的个数
        }

        // 值 = 2^leadingZeroBits - 1 + 后续 leadingZeroBits 位的值
        Log.d(TAG, "ue leadingZeroBits = " + iLeadingZeroBits + ",Math.pow(2, leadingZeroBits) = " + Math.pow(2, iLeadingZeroBits) + ",tempStartBit = " + tempStartBit);
        short sum = (short) ((Math.pow(2, iLeadingZeroBits) - 1) + u(data, iLeadingZeroBits, tempStartBit));
        // u has already moved the cursor to this point; this keeps tempStartBit in step before it
        // is stored.
        tempStartBit += iLeadingZeroBits;
        startBit = tempStartBit;
        Log.d(TAG, "ue startBit = " + startBit);
        return sum;
    }
}
