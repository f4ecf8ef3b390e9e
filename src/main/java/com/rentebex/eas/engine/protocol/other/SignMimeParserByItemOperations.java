/*
 * Reads a tag stream for a signed message and writes the MIME bytes it finds into a file obtained
 * from NativeSMIME.getFile, keeping that file's path in mimePath. parse checks the root tag and
 * passes the first 1294 element to responsesParser. responsesParser descends through 1286 and 1291
 * and hands element 1098 to bodyParser. bodyParser returns the value of the first 1099 element
 * inside it. readInlineLimitedString is overridden to stream inline bytes to the named file and
 * return its path. Parsing stops at the first 1098 element, and callers read the results through
 * the getters.
 */
package com.rentebex.eas.engine.protocol.other;

import android.content.Context;

import com.rentebex.eas.engine.smime.NativeSMIME;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SignMimeParserByItemOperations extends Parser {
    private String serverId;

    /**
     * Starts empty; after a 1098 element it holds whatever bodyParser returned, which can be null.
     */
    private String mimePath = "";

    private int fetchStatus = 0;

    private int mimeSize = 0;
    private int mimeTruncated = 0;

    private int syncStatus = 0;

    private Context context;
    private String attachmentFileName;

    public SignMimeParserByItemOperations(Context context, String name, InputStream in) throws IOException {
        super(in);
        this.attachmentFileName = name;
        this.context = context;
    }

    /**
     * 解析 ItemOperations 返回的签名邮件数据，MIME 内容写入 attachmentFileName 对应的文件，路径由
     * {@link #getFilePath()} 获取。
     * 
     * @return 解析完成返回 true
     * @throws IOException 根元素不符或读取出错时抛出
     */
    @Override
    public boolean parse() throws IOException {
        // A different first tag ends parsing with an IOException before any field is set.
        if (nextTag(0) != 1285)
            throw new IOException();

        // 3 表示当前元素结束
        while (nextTag(0) != 3) {
            if (tag == 15 || tag == 28) {
            } else if (tag == 1293) { // 获取 syncstatus
                syncStatus = getValueInt();
            } else if (tag == 1294) {// 解析返回的 MIME 数据
                responsesParser();
                // Breaks without reading the closing tags, because responsesParser can return with
                // elements still open.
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
        while (nextTag(1294) != 3) {
            switch (tag) {
                case 1286: {
                    while (nextTag(1286) != 3) {
                        switch (tag) {
                            case 13: // 同步操作的服务器id(uid)
                                serverId = getValue(false, false);
                                break;
                            case 1293:
                                fetchStatus = getValueInt();
                                break;
                            case 1291: {
                                while (nextTag(1291) != 3) {
                                    switch (tag) {
                                        case 1098:
                                            // mimePath becomes null when the 1098 element closes
                                            // without a 1099 child.
                                            mimePath = bodyParser();
                                            mimeSize = -1;
                                            // Returning here leaves 1291, 1286 and 1294 open, so
                                            // the enclosing loops never read their end tags.
                                            return;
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
                break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Walks the children of 1098 and returns the first 1099 value at once, skipping any other
     * child; returns null if 1098 closes first.
     */
    private String bodyParser() throws IOException {
        while (nextTag(1098) != 3) {
            switch (tag) {
                case 1099:
                    return getValue(true, true);

                default:
                    skipTag();
            }
        }
        return null;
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
            File attachmentFile = NativeSMIME.getFile(context, attachmentFileName);
            if (!attachmentFile.exists()) {
                try {
                    attachmentFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Truncates an existing file or creates it if needed, so a failed createNewFile above
            // is only logged.
            fos = new FileOutputStream(attachmentFile);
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
            fos.close();
            bao.close();

            mimeFileFullName = attachmentFile.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, including the EofException above, gives null; the stream is closed
            // here because there is no finally block.
            mimeFileFullName = null;
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
            }
        }
        return mimeFileFullName;
    }

}
