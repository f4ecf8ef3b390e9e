/*
 * Reads a tag stream holding a fetched message and keeps, in mimeData, the path of a file in the
 * app cache directory that receives its MIME content. parse checks the root tag, reads a top-level
 * status and passes the first response element to responsesParser. responsesParser returns at the
 * first MIME data element it meets. readInlineLimitedString is overridden to write inline bytes to
 * a temp file instead of returning text. It stops reading at 2097152 bytes, and once 307200 bytes
 * are in, it runs EmlParser over the partial file and stops early if that parse reports HTML or
 * text.
 */
package com.rentebex.eas.engine.protocol.other;

import android.content.Context;
import android.util.Log;

import com.rentebex.eas.engine.eml.EmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MimeParser extends Parser {
    private String serverId;

    /**
     * Stays an empty string, not null, when no 182 element is read.
     */
    private String mimeData = "";

    private int fetchStatus = 0;

    private int mimeSize = 0;
    private int mimeTruncated = 0;

    private int syncStatus = 0;
    /**
     * Supplies the cache directory and the context passed to EmlParser.createEml.
     */
    private Context mContext=null;

    public MimeParser(Context context, InputStream in) throws IOException {
        super(in);
        mContext=context;
    }

    /**
     * 解析返回的邮件数据，MIME 内容写入临时文件，文件路径由 {@link #getMimeData()} 获取。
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
                // parse stops right after the response without reading the closing tags, because
                // responsesParser can return from inside nested elements.
                break;
            } else {
                skipTag();
            }
        }
        return true;
    }

    public String getMimeData() {
        return mimeData;
    }

    private void responsesParser() throws IOException {
        // Only 10 children are entered; inside them 13, 14 and 29 are handled, and any other tag
        // is skipped with its content.
        while (nextTag(6) != 3) {
            switch (tag) {
                case 10:
                {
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
                                            mimeData = getValue(true, true);
                                            mimeSize = -1;
                                            // Returns from the whole method, not just the switch,
                                            // so the first 182 element wins and nothing after it
                                            // is read.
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
        FileOutputStream fos = null;

        try {
            // Counts the bytes added to the buffer; both the 2097152-byte cap and the 307200-byte
            // early check compare against it.
            long databuffer = 0;
            long quicklyMark = 307200;
            int n = 1;
            // Uses the app cache dir, which other apps can't read.
            File attachMentFolder = mContext.getCacheDir();
            if (attachMentFolder.exists() || attachMentFolder.mkdirs()) {
                File tempFile = File.createTempFile("mime", null, attachMentFolder);
                fos = new FileOutputStream(tempFile);
                // Bytes stay in memory until the early body check or the loop end, unlike the
                // 4096-byte chunking elsewhere, so up to 2097152 bytes may be held at once.
                ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
                while (true) {
                    int code = read();
                    // 0 为内联字符串结束符
                    if (code == 0)
                        break;
                    if (code == -1)
                        throw new EofException();

                    // 最多读取 2M
                    if (2097152L <= databuffer)
                        break;

                    // 超过阈值时尝试解析临时文件，若已含正文则停止读取
                    if (quicklyMark > 0 && quicklyMark <= databuffer && n == 1) {
                        // When the count first reaches 307200, the buffered bytes are appended to
                        // the temp file and the buffer is emptied, so EmlParser reads everything
                        // taken in so far.
                        fos.write(bao.toByteArray());
                        fos.flush();
                        bao.reset();
                        final FileInputStream fis = new FileInputStream(tempFile);
                        boolean isOk = false;
                        EmlParser emlParser=EmlParser.createEml(mContext, -1, -1, false);
                        // Any exception from this parse leaves isOk false, so reading carries on
                        // as if no body had been found.
                        try {
                            emlParser.parse(fis);
                            isOk = emlParser.isHasHtmlOrText();
                        } catch (Exception e) {
                        } finally {
                            fis.close();
                        }

                        // When a body is found, reading ends with exactly 307200 bytes in the
                        // file.
                        if (isOk)
                            break;
                        quicklyMark = 307200L * n;
                        n++;
                    }

                    databuffer++;
                    bao.write(code);
                }
                bao.flush();
                fos.write(bao.toByteArray());
                fos.flush();
                fos.close();
                bao.close();
                // The path is set only after the remaining buffered bytes are written and the
                // stream is closed.
                mimeFileFullName = tempFile.getAbsolutePath();
            } else {
                mimeFileFullName=null;
                Log.e("TAG", "MIME is created Fail!!,"+attachMentFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            // Any failure, including the EofException above, gives a null path after the stack
            // trace is printed.
            mimeFileFullName=null;
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mimeFileFullName;
    }

}
