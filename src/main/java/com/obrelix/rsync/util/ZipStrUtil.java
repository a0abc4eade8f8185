/*
 * Round-trips strings through GZIP: compress encodes text as UTF-8, gzips it and maps each output
 * byte to one char through ISO-8859-1, and unCompress reverses each step. ISO-8859-1 maps all 256
 * byte values to chars one-to-one, so the compressed bytes survive as a String. Null and empty
 * strings pass through both methods untouched. main prints a sample round trip and its size ratio.
 */
package com.obrelix.rsync.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串压缩解压缩
 *
 */
public class ZipStrUtil {

    public static void main(String[] args) throws IOException {

        String str = "ABCdef123中文~!@#$%^&*()_+{};新设置的报销单据，审批流的表单定义内码和扩展无法保存成一致，前审批单据格式是系统预置单据FJLDFFFFJEIIIIIIIIIIFJJJJJJJJJJJJALLLLLLLLLLLLLLLLLLLLLLLLppppppppppppppppppppppppppppppppppppppppp===========================------------------------------iiiiiiiiiiiiiiiiiiiiiii";

        System.out.println("\n原始的字符串为------->" + str);
        // Stored as float so len1 / len0 below is a fractional division, not integer division.
        float len0 = str.length();
        System.out.println("原始的字符串长度为------->" + len0);

        String ys = compress(str);

        System.out.println("\n压缩后的字符串为----->" + ys);
        float len1 = ys.length();
        System.out.println("压缩后的字符串长度为----->" + len1);

        String jy = unCompress(ys);
        System.out.println("\n解压缩后的字符串为--->" + jy);
        System.out.println("解压缩后的字符串长度为--->" + jy.length());
        System.out.println("\n压缩比例为" + len1 / len0);

        if (str.equals(jy)) {
            System.out.println("先压缩再解压以后字符串和原来的是一模一样的");
        }

    }


    /**
     * 字符串压缩
     *
     * @param str 待压缩的字符串
     * @return 返回压缩后的字符串
     */
    public static String compress(String str) throws IOException {
        if (null == str || str.length() <= 0) {
            return str;
        }
        // 创建一个新的 byte 数组输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 使用默认缓冲区大小创建新的 GZIPOutputStream
        GZIPOutputStream gzip = new GZIPOutputStream(out);

        gzip.write(str.getBytes("UTF-8"));

        // Closing writes the GZIP trailer; reading out before this would give a truncated stream.
        gzip.close();

        // The result is binary data in char form; encoding it with any charset other than
        // ISO-8859-1 before unCompress corrupts it.
        return out.toString("ISO-8859-1");
    }

    /**
     * 字符串解压缩
     *
     * @param str 待解压缩的字符串
     * @return 返回解压缩后的字符串
     */
    public static String unCompress(String str) throws IOException {
        // Input must come from compress; other text fails with an IOException when the GZIP header
        // is read.
        if (null == str || str.length() <= 0) {
            return str;
        }
        // 创建一个新的 byte 数组输出流
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 创建一个 ByteArrayInputStream，使用 buf 作为其缓冲区数组
        ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
        // 使用默认缓冲区大小创建新的 GZIPInputStream
        GZIPInputStream gzip = new GZIPInputStream(in);
        byte[] buffer = new byte[256];
        int n = 0;
        // read returns -1 at end of stream, and each chunk of up to 256 bytes is copied out as it
        // arrives.
        while ((n = gzip.read(buffer)) >= 0)// 将未压缩数据读入字节数组
        {
            // 将指定 byte 数组中从偏移量 off 开始的 len 个字节写入此 byte数组输出流
            out.write(buffer, 0, n);
        }
        gzip.close();
        // 使用指定的 charsetName，通过解码字节将缓冲区内容转换为字符串
        return out.toString("UTF-8");
    }
}
