/*
 * Reads a tag stream from the input and collects a fetch result: two status numbers, a content
 * type and a path stored in filePath. parse checks the root tag, reads a top-level status and
 * hands each response element to responseParser. responseParser descends through fixed tag numbers
 * and stores the values it finds in fields. readInlineLimitedString is overridden so that inline
 * bytes read through it go into a fresh temp file under the folder given to the constructor, and
 * it returns that file's path instead of text. Callers read the results through the getters after
 * parse returns.
 */
package com.rentebex.eas.engine.protocol.other;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileItemOperationParser extends Parser {
    private String serverId;

    private String collectionId;

    private String contentType;

    private String filePath;

    /**
     * Stays 0 unless a 1293 element is read inside a 1286 element; getFetchStatus returns it.
     */
    private int fetchStatus = 0;

    /**
     * Set from a 1293 tag that sits directly under the root; it stays 0 when none appears.
     */
    private int syncStatus = 0;

    /**
     * Directory that receives the temp files; readInlineLimitedString creates it with mkdirs when
     * it does not exist.
     */
    private String attachmentFolder;

    public FileItemOperationParser(String path, InputStream in) throws IOException {
        super(in);
        attachmentFolder = path;
    }

    /**
     * 解析 ItemOperations 的 Fetch 响应，附件数据写入 attachmentFolder 下的临时文件。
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
            // Tags 15 and 28 are read with no action, and skipTag is not called for them, unlike
            // the default branch.
            if (tag == 15 || tag == 28) {
            } else if (tag == 1293) { // 获取 syncstatus
                syncStatus = getValueInt();
            } else if (tag == 1294) {// 解析 fetchstatus
                // Unlike the other parsers in this package, the loop does not break after a
                // response, so later siblings are still read until the root closes.
                responseParser();
            } else {
                skipTag();
            }
        }
        return true;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getContentType() {
        return contentType;
    }

    private void responseParser() throws IOException {
        // Only 1286 children are entered; every other child of the response is skipped whole.
        while (nextTag(1294) != 3) {
            switch (tag) {
                case 1286:
                {
                    while (nextTag(1286)!=3) {
                        switch (tag) {
                            case 13:
                                serverId = getValue(false, false);
                                break;
                            case 18:
                                collectionId = getValue(false, false);
                                break;
                            case 1293:
                                fetchStatus = getValueInt();
                                break;
                            case 1291:
                            {
                                while (nextTag(1291)!=3) {
                                    switch (tag) {
                                        case 1111:
                                            contentType = getValue(false, false);
                                            break;
                                        case 1292:
                                            // If this element appears more than once, filePath
                                            // keeps only the last value read.
                                            filePath = getValue(false, true); // 二进制数据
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
                break;

            default:
                skipTag();
            }
        }
    }

    public int getFetchStatus() {
        return fetchStatus;
    }

    @Override
    protected String readInlineLimitedString() throws IOException {
        // Returns null when the folder cannot be made or when any exception occurs, including the
        // EofException thrown below, because the catch prints the stack trace and does not
        // rethrow.
        String attachmentFile = null;
        FileOutputStream fos = null;
        try {
            File attachmentFileFolder = new File(attachmentFolder);
            if (attachmentFileFolder.exists() || attachmentFileFolder.mkdirs()) {
                // createTempFile makes a uniquely named file with the default .tmp suffix, so each
                // call writes a new file and never overwrites an earlier one.
                File attachmentFileTemp = File.createTempFile("attachment_file", null,
                        attachmentFileFolder);
                fos = new FileOutputStream(attachmentFileTemp);
                ByteArrayOutputStream bao = new ByteArrayOutputStream(4096);
                while (true) {
                    int c = read();
                    // 0 为内联字符串结束符
                    if (c == 0)
                        break;
                    else if (c == -1)
                        throw new EofException();

                    // Example: for 10000 data bytes the loop writes two chunks of 4096 bytes, and
                    // the remaining 1808 bytes are written after the loop.
                    bao.write(c);
                    // 每满 4096 字节写入文件一次
                    if (bao.size() >= 4096) {
                        bao.flush();
                        fos.write(bao.toByteArray());
                        bao.reset();
                    }
                }
                // Writes what is left below 4096 bytes; if the first byte read is 0, the file is
                // created but stays empty and its path is still returned.
                bao.flush();
                fos.write(bao.toByteArray());
                fos.flush();
                fos.close();
                bao.close();
                
                attachmentFile = attachmentFileTemp.getAbsolutePath();
            } else {
                Log.e("FileItemOperationParser", "Attachment Folder is created Fail!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on the error path as well; after the normal close above, a second
            // close has no further effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return attachmentFile;

    }

}
