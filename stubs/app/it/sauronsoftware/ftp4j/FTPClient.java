/*
 * Stand-in for ftp4j's FTPClient (ftp4j is not served by any registry here): the members the app
 * calls, handing on to commons-net's FTPClient in passive mode. A refused reply throws an
 * IOException.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws IOException {
		ftp.connect(host, port);
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		ftp.enterLocalPassiveMode();
	}

	public void login(String user, String password) throws IOException {
		check(ftp.login(user, password));
	}

	public void setType(int type) throws IOException {
		check(ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE));
	}

	public void changeDirectory(String path) throws IOException {
		check(ftp.changeWorkingDirectory(path));
	}

	/**
	 * Unlike ftp4j, which reports each chunk to transferred and allows a null listener, this stub
	 * reports the whole file length once, after storing, and a null listener throws.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IOException {
		listener.started();
		boolean stored;
		InputStream in = new FileInputStream(file);
		try {
			stored = ftp.storeFile(file.getName(), in);
		} catch (IOException e) {
			listener.failed();
			throw e;
		} finally {
			in.close();
		}
		if (!stored) {
			listener.failed();
		}
		check(stored);
		listener.transferred((int) file.length());
		listener.completed();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (sendQuitCommand && ftp.isConnected()) {
			ftp.logout();
		}
		ftp.disconnect();
	}

	private void check(boolean ok) throws IOException {
		if (!ok) {
			throw new IOException("FTP server refused: " + ftp.getReplyString());
		}
	}
}
