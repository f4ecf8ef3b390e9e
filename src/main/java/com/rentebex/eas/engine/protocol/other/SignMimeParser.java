/*
 * Reads a tag stream holding a fetched signed message and writes its MIME bytes into a file
 * obtained from NativeSMIME.getFile for the name passed to the constructor. The file's absolute
 * path is kept in mimePath. parse checks the root tag, reads a top-level status and passes the
 * first response element to responsesParser, which returns at the first 182 element.
 * readInlineLimitedString is overridden to stream inline bytes into that file in 4096-byte chunks
 * and return its path, or null on any failure.
 */
package com.rentebex.eas.engine.protocol.other;

import android.content.Context;

import com.rentebex.eas.engine.smime.NativeSMIME;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignMimeParser extends Parser {
    private String serverId;

    /**
     * Stays an empty string when no 182 element is read; getFilePath returns it unchanged.
     */
    private String mimePath = "";

    private int fetchStatus = 0;

    private int mimeSize = 0;
    private int mimeTruncated = 0;

    private int syncStatus = 0;

    private Context context;
    /**
     * Name passed to NativeSMIME.getFile to choose the output file.
     */
    private String attachmentFileName;

    public SignMimeParser(Context context, String name, InputStream in) throws IOException {
        super(in);
        this.context = context;
        this.attachmentFileName = name;
    }

    /**
     * 解析返回的签名邮件数据，MIME 内容写入 attachmentFileName 对应的文件，路径由 {@link #getFilePath()} 获取。
     * 
     * @return 解析完成返回 true
     * @throws IOException 根元素不符或读取出错时抛出
     */
    @Override
    public boolean parse() throws IOException {
        // A different first tag ends parsing with an IOException before any field is set.
        if (nextTag(0) != 5)
            throw new IOException();

        // 3 表示当前元素结束
        while (nextTag(0) != 3) {
            if (tag == 15 || tag == 28) {
            } else if (tag == 14) { // 获取 syncstatus
                syncStatus = getValueInt();
            } else if (tag == 6) {// 解析返回的 MIME 数据
                responsesParser();
                // Stops without reading the closing tags, because responsesParser can return while
                // nested elements are still open.
                break;
            } else {
                skipTag();
            }
        }
        return true;
    }

    public String getFilePath() {
        return mimePath;
    }

    private void responsesParser() throws IOException {
        while (nextTag(6) != 3) {
            switch (tag) {
                case 10: {
                    while (nextTag(10) != 3) {
                        switch (tag) {
                            case 13: // 同步操作的服务器id(uid)
                                serverId = getValue(false, false);
                                break;
                            case 14:
                                fetchStatus = getValueInt();
                                break;
                            case 29:
                                while (nextTag(29) != 3) {
                                    switch (tag) {
                                        case 182:
                                            mimePath = getValue(true, true);

                                            mimeSize = -1;
                                            // Returns from the whole method, so only the first 182
                                            // element is read.
                                            return;

                                        default:
                                            skipTag();
                                            break;
                                    }
                                }
                                break;
                            default:
                                skipTag();
                        }
                    }
                }
                break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * 
     * @return 同步状态
     */
    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * 
     * @return 获取邮件的结果码
     */
    public int getFetchStatus() {
        return fetchStatus;
    }

    @Override
    protected String readInlineLimitedString() throws IOException {
        String mimeFileFullName = null;
        try {
            File attachmentFile = NativeSMIME.getFile(context, attachmentFileName);
            if (!attachmentFile.exists()) {
                try {
                    // A failed createNewFile is only logged, because opening the FileOutputStream
                    // below also creates the file if it can.
                    attachmentFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // FileOutputStream truncates an existing file, so any earlier content at this path is
            // replaced.
            FileOutputStream fos = new FileOutputStream(attachmentFile);
            try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
            while (true) {
                int code = read();
                // 0 为内联字符串结束符
                if (code == 0)
                    break;
                else if (code == -1)
                    throw new EofException();

                bao.write(code);
                // 每满 4096 字节写入文件一次
                if (bao.size() >= 4096) {
                    bao.flush();
                    fos.write(bao.toByteArray());
                    bao.reset();
                }

            }
            bao.flush();
            fos.write(bao.toByteArray());
            fos.flush();
            bao.close();
            } finally {
                // Closes the stream even when an EofException or a write error leaves the loop,
                // before the outer catch turns that into a null result.
                fos.close();
            }

            mimeFileFullName = attachmentFile.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, including a missing 0 terminator, gives null instead of a path.
            mimeFileFullName = null;
            e.printStackTrace();
        }
        return mimeFileFullName;
    }

}
