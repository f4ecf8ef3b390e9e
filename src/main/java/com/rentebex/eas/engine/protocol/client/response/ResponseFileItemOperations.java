/*
 * Item-operations response whose body is streamed straight into a FileItemOperationParser with a
 * target folder rather than built into a tree; gzip content is unwrapped first. After construction
 * the parser supplies the file path, content type and fetch status, and toString reports the path
 * and type. The entity is drained on every exit from the constructor.
 */
package com.rentebex.eas.engine.protocol.client.response;

import com.rentebex.eas.engine.protocol.WbxmlException;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.other.FileItemOperationParser;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * ResponseFileItemOperations.
 */
public class ResponseFileItemOperations extends EASResponseWithBinaryBody {

	public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.ITEM_OPERATIONS;
	private FileItemOperationParser fileItemOperationParser;

	public ResponseFileItemOperations(String saveFileFolder, HttpResponse response)
			throws WbxmlException, HttpResponseException {
		super(response);
		// A zero length skips the parser entirely and leaves it null, so the path and type getters
		// return null.
		if (getContentLength() != 0) {
			try {
				boolean isGzipCompressed = "gzip".equals(getContentEncoding());
				if (isGzipCompressed) {
					fileItemOperationParser = new FileItemOperationParser(saveFileFolder,
							new GZIPInputStream(mEntity.getContent()));
				} else {
					fileItemOperationParser = new FileItemOperationParser(saveFileFolder, mEntity.getContent());
				}
				// A false result from parse becomes a WbxmlException, and the finally block still
				// drains the entity.
				if (!fileItemOperationParser.parse()) {
					throw new WbxmlException("parse fail");
				} 
			} catch (IOException e) {
				throw new WbxmlException(e);
			} catch (OutOfMemoryError e) {
				throw new WbxmlException(e);
			} finally {
				if (mEntity != null) {
					try {
						mEntity.consumeContent();
					} catch (final Exception e) {
					}
				}
			}
		} else {
			if (mEntity != null) {
				try {
					mEntity.consumeContent();
				} catch (final Exception e) {
				}
			}
		}
	}

	@Override
	public String toString() {
		String filePath = getDownloadFilePath();
		// A missing path or type prints as "none".
		filePath = filePath == null ? "none" : filePath;

		String fileType = getFileType();
		fileType = fileType == null ? "none" : fileType;

		return "download file : " + filePath + "\n" + "file type : " + fileType;
	}

	@Override
	public EASCommandBase.EASCommand getCommand() {
		return COMMAND;
	}

	public String getDownloadFilePath() {
		return (fileItemOperationParser != null) ? fileItemOperationParser.getFilePath() : null;
	}

	public String getFileType() {
		return (fileItemOperationParser != null) ? fileItemOperationParser.getContentType() : null;
	}
	
	public int getFetchStatus(){
		// Requires a non-empty body, since with a zero length no parser is created.
		return fileItemOperationParser.getFetchStatus();
	}

}
