/*
 * Holds the fields of one reply: name, title, code, message and status, each a string paired with
 * a HeaderParameterFile, plus a reference string with no paired file. Every field is public, so
 * callers may go through the accessors or the fields directly. Every setter is a plain assignment,
 * with no checking or conversion.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;

public final class ReplyParameters {
	/**
	 * name and status start as null, while title, code, message and reference start as empty
	 * strings, so code reading getStatus must handle null until setStatus runs.
	 */
	public String name;
	public HeaderParameterFile nameFile;
	public String title = "";
	public HeaderParameterFile titleFile;
	public String code = "";
	public HeaderParameterFile codeFile;
	public String message = "";
	public HeaderParameterFile messageFile;
	public String status;
	public HeaderParameterFile statusFile;
	public String reference = "";

	/**
	 * Private, so outside this class the name is read through the public field.
	 */
	private String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final HeaderParameterFile getNameFile() {
		return this.nameFile;
	}

	public final void setNameFile(HeaderParameterFile paramFile) {
		this.nameFile = paramFile;
	}

	public final HeaderParameterFile getTitleFile() {
		return this.titleFile;
	}

	public final void setTitleFile(HeaderParameterFile titleFile) {
		this.titleFile = titleFile;
	}

	public final HeaderParameterFile getCodeFile() {
		return this.codeFile;
	}

	public final void setCodeFile(HeaderParameterFile codeFile) {
		this.codeFile = codeFile;
	}

	public final HeaderParameterFile getMessageFile() {
		return this.messageFile;
	}

	public final void setMessageFile(HeaderParameterFile messageFile) {
		this.messageFile = messageFile;
	}

	public final String getStatus() {
		return this.status;
	}

	public final void setStatus(String value) {
		this.status = value;
	}

	public final HeaderParameterFile getStatusFile() {
		return this.statusFile;
	}

	public final void setStatusFile(HeaderParameterFile statusFile) {
		this.statusFile = statusFile;
	}

	public final void setTitle(String value) {
		this.title = value;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setCode(String value) {
		this.code = value;
	}

	public final String getCode() {
		return this.code;
	}

	public final void setMessage(String value) {
		this.message = value;
	}

	public final String getMessage() {
		return this.message;
	}

	public final void setReference(String value) {
		this.reference = value;
	}

	public final String getReference() {
		return this.reference;
	}
}
