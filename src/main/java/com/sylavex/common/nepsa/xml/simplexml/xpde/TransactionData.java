/*
 * Maps a transaction element of an XML message to and from Java objects with the Simple XML
 * framework. The framework reads and writes the annotated fields directly and does not call the
 * accessors, so a field's XML mapping does not depend on whether its getter or setter is public or
 * private. Every child element and attribute is optional, and the document may carry any subset of
 * them. Child elements are written in the sequence fixed by the Order annotation, while the plain
 * string values become attributes on the transaction element itself.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Root lets this class be serialized as the top element of a document. The Order list gives the
 * output position of each child element, so when you add an element field, also add its name here
 * at the position it should take.
 */
@Root
@Order(elements = { "context", "status", "customer", "user",
		"transactionIdentifierData", "referenceTransactionIdentifierData",
		"retrievalReferenceData", "transactionAmount",
		"breakdownAmountList", "threeDSecure",
		"additionalTLVBuffer", "parameterFileList" })
public class TransactionData {

	// Public field and public accessors both touch this value, so code may set it either way with
	// the same effect on the XML.
	@Element(required = false)
	public Context context;

	// Optional elements that are null are left out when the object is written.
	@Element(required = false)
	private Status status;
	@Element(required = false)
	public Customer customer;

	@Element(required = false)
	public User user;

	// Has the same type as referenceTransactionIdentifierData, and the two are told apart only by
	// their element names in the XML.
	@Element(required = false)
	public TransactionIdentifierData transactionIdentifierData;

	@Element(required = false)
	public TransactionIdentifierData referenceTransactionIdentifierData;

	@Element(required = false)
	public RetrievalReferenceData retrievalReferenceData;

	@Element(required = false)
	public AmountData transactionAmount;

	// Inline means each entry is written directly under the transaction element as its own
	// breakdownAmountList element, with no wrapper element around them. An empty list writes
	// nothing.
	@ElementList(inline = true, entry = "breakdownAmountList", required = false)
	private List<BreakdownAmounts> breakdownAmountList;

	@Element(required = false)
	private ThreeDSecure threeDSecure;

	@Element(required = false)
	private AdditionalBufferType additionalTLVBuffer;

	// Inline list like breakdownAmountList: each ParameterFile becomes a sibling parameterFileList
	// element.
	@ElementList(inline = true, entry = "parameterFileList", required = false)
	public List<ParameterFile> parameterFileList;

	// From here on, the string fields are written as attributes of the transaction element, and
	// any null attribute is omitted.
	@Attribute(required = false)
	private String differedFlag;

	@Attribute(required = false)
	private String uploadTimeStamp;

	@Attribute(required = false)
	private String shiftNumber;

	@Attribute(required = false)
	public String sessionNumber;

	@Attribute(required = false)
	public String appTags;

	@Attribute(required = false)
	public String emvTags;

	// Starting both lists empty means a new instance never hands out a null list, so callers can
	// add entries without a null check.
	public TransactionData() {
		breakdownAmountList = new ArrayList<BreakdownAmounts>();
		parameterFileList = new ArrayList<ParameterFile>();
	}

	public final Context getContext() {
		return context;
	}

	public final void setContext(final Context context) {
		this.context = context;
	}

	private Status getStatus() {
		return status;
	}

	private void setStatus(final Status status) {
		this.status = status;
	}

	public final Customer getCustomer() {
		return customer;
	}

	public final void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public final User getUser() {
		return user;
	}

	public final void setUser(final User user) {
		this.user = user;
	}

	public final TransactionIdentifierData getTransactionIdentifierData() {
		return transactionIdentifierData;
	}

	public final void setTransactionIdentifierData(
			final TransactionIdentifierData transactionIdentifierData) {
		this.transactionIdentifierData = transactionIdentifierData;
	}

	public final TransactionIdentifierData getReferenceTransactionIdentifierData() {
		return referenceTransactionIdentifierData;
	}

	private void setReferenceTransactionIdentifierData(
			final TransactionIdentifierData referenceTransactionIdentifierData) {
		this.referenceTransactionIdentifierData = referenceTransactionIdentifierData;
	}

	public final RetrievalReferenceData getRetrievalReferenceData() {
		return retrievalReferenceData;
	}

	public final void setRetrievalReferenceData(
			final RetrievalReferenceData retrievalReferenceData) {
		this.retrievalReferenceData = retrievalReferenceData;
	}

	public final AmountData getTransactionAmount() {
		return transactionAmount;
	}

	public final void setTransactionAmount(final AmountData transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	private List<BreakdownAmounts> getBreakdownAmountList() {
		return breakdownAmountList;
	}

	private void setBreakdownAmountList(
			final List<BreakdownAmounts> breakdownAmountList) {
		this.breakdownAmountList = breakdownAmountList;
	}

	private ThreeDSecure getThreeDSecure() {
		return threeDSecure;
	}

	private void setThreeDSecure(final ThreeDSecure threeDSecure) {
		this.threeDSecure = threeDSecure;
	}

	private AdditionalBufferType getAdditionalTLVBuffer() {
		return additionalTLVBuffer;
	}

	private void setAdditionalTLVBuffer(
			final AdditionalBufferType additionalTLVBuffer) {
		this.additionalTLVBuffer = additionalTLVBuffer;
	}

	public final List<ParameterFile> getParameterFileList() {
		return parameterFileList;
	}

	// Stores the caller's list object itself, not a copy. Later changes to that list show up in
	// this instance, and passing null replaces the empty list the constructor made.
	public final void setParameterFileList(
			final List<ParameterFile> parameterFileList) {
		this.parameterFileList = parameterFileList;
	}

	private String getDifferedFlag() {
		return differedFlag;
	}

	private void setDifferedFlag(final String differedFlag) {
		this.differedFlag = differedFlag;
	}

	private String getUploadTimeStamp() {
		return uploadTimeStamp;
	}

	private void setUploadTimeStamp(final String uploadTimeStamp) {
		this.uploadTimeStamp = uploadTimeStamp;
	}

	private String getShiftNumber() {
		return shiftNumber;
	}

	private void setShiftNumber(final String shiftNumber) {
		this.shiftNumber = shiftNumber;
	}

	private String getSessionNumber() {
		return sessionNumber;
	}

	public final void setSessionNumber(final String sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public final String getAppTags() {
		return appTags;
	}

	public final void setAppTags(final String appTags) {
		this.appTags = appTags;
	}

	public final String getEmvTags() {
		return emvTags;
	}

	public final void setEmvTags(final String emvTags) {
		this.emvTags = emvTags;
	}

}
