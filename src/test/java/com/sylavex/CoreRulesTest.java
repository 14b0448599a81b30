package com.sylavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterCriteriaEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterValue;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;

import java.io.StringWriter;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The rules every client stands on: TLV, reader frames, amounts and the XPDE wire form. */
public class CoreRulesTest {

	@Test
	public void tlvBuiltIsParsedBackWithOneAndMultiByteTags() {
		TlvData tlv = new TlvData();
		assertEquals(1, tlv.addHex(0x9F02, "000000001234"));
		assertEquals(1, tlv.addAscii(0xDFE317, "TICKET"));
		TlvData parsed = new TlvData(tlv.toString());
		assertArrayEquals(HexCodec.decode("000000001234"), parsed.findElement(0x9F02).value);
		assertEquals("TICKET", new String(parsed.findElement(0xDFE317).value));
		assertNull(parsed.findElement(0x9F03));
		assertNull(HexCodec.decode("0G"));
	}

	@Test
	public void frameLrcCoversPayloadAndEtxAndFieldsAreRead() {
		ApduCommand status = new ApduCommand(true, 0x02, '1', '5', '1', 0x03, 0);
		assertEquals('1' ^ '5' ^ '1' ^ 0x03, status.data[5]);
		assertTrue(status.isChecksumValid());
		status.data[2] = '6';
		assertFalse(status.isChecksumValid());

		byte[] answer = ("\u000215" + "00" + "SN123456" + "\u0003x").getBytes();
		ApduCommand reply = new ApduCommand(true, answer);
		assertEquals("15", TerminalFrameParser.getMessageCode(reply));
		assertEquals("SN123456", TerminalFrameParser.getTerminalNumber(reply));
	}

	@Test
	public void amountsFollowTheCurrencyFraction() {
		assertEquals("12,34 \u20ac", AmountFormatter.format(1234, new Currency("EUR", 2, 978)));
		assertEquals("0,05 \u20ac", AmountFormatter.format(5, null));
		assertEquals("123 \u00a5", AmountFormatter.format(123, new Currency("JPY", 0, 392)));
		assertEquals("7,500 TND", AmountFormatter.format(7500, new Currency("TND", 3, 788)));
	}

	@Test
	public void xpdeRequestGoesOnTheWireWithEnumTextsAndComesBack() throws Exception {
		XPDERequest request = new XPDERequest();
		request.messageHeader = new MessageHeader();
		request.messageHeader.protocolVersion = "1";
		request.messageHeader.messageType = "GetData";
		request.messageHeader.serviceSequenceNumber = "7";
		request.requestBody = new RequestBody();
		request.requestBody.getDataRequest = new GetDataRequest();
		request.requestBody.getDataRequest.viewName = "View_Transaction";
		FilterValue filter = new FilterValue();
		filter.condition = FilterCriteriaEnumeration.STARTS_WITH;
		RowField field = new RowField();
		field.id = "merchantTransactionIdentifier";
		field.val = "42_20261216";
		filter.fieldList.add(field);
		request.requestBody.getDataRequest.filterData = new FilterData();
		request.requestBody.getDataRequest.filterData.filterValueList.add(filter);

		Persister persister = new Persister(new EnumMatcher());
		StringWriter xml = new StringWriter();
		persister.write(request, xml);
		assertTrue(xml.toString(), xml.toString().contains("<condition>startsWith</condition>"));

		XPDERequest back = persister.read(XPDERequest.class, xml.toString());
		FilterValue readFilter = back.requestBody.getDataRequest.filterData.filterValueList.get(0);
		assertEquals(FilterCriteriaEnumeration.STARTS_WITH, readFilter.condition);
		assertEquals("42_20261216", readFilter.fieldList.get(0).val);
		assertEquals("GetData", back.messageHeader.messageType);
	}
}
