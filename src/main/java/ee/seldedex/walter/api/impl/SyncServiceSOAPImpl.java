/*
 * Implements entity sync over SOAP by building request XML with String.format, sending it through
 * a SOAPTransport to one service URL, and mapping the reply back to objects. The constructor sets
 * up a Simple XML Persister whose registry converts every Date with ISODateConverter, and it finds
 * the entity class from the subclass's generic type. fetchList cuts each entity element out of the
 * response text and deserializes it; addList serializes each entity into one request and reads
 * back an integer. Both calls turn a SOAP fault into an Exception that carries the fault code and
 * fault string.
 */
package ee.seldedex.walter.api.impl;

import ee.seldedex.soap.base.SOAPBody;
import ee.seldedex.soap.base.SOAPEnvelope;
import ee.seldedex.soap.base.SOAPFault;
import ee.seldedex.soap.base.SOAPMessage;
import ee.seldedex.soap.transport.SOAPTransport;
import ee.seldedex.walter.api.GenericSyncService;
import ee.seldedex.walter.domain.xml.ISODateConverter;

import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

public abstract class SyncServiceSOAPImpl<T> implements GenericSyncService<T> {
	private static final String ADD_LIST_REQUEST =
			"<walter:addList xmlns:walter=\"http://impl.api.walter.seldedex.ee/\">" +
					"<who>%s</who><whose>%s</whose>" +
					"%s" +
					"</walter:addList>";

	private static final String FETCH_LIST_REQUEST =
			"<walter:fetchList xmlns:walter=\"http://impl.api.walter.seldedex.ee/\">" +
					"<who>%s</who><whose>%s</whose><userUuid>%s</userUuid><lastSyncDate>%s</lastSyncDate>" +
					"</walter:fetchList>";
	private static Log log = LogFactory.getLog(SyncServiceSOAPImpl.class);

	private String serviceUrl;
	private SOAPTransport connection;
	private Serializer serializer;
	private Class<T> clazz;
	
	public SyncServiceSOAPImpl(final String url, final SOAPTransport connection) throws Exception {
		this.serviceUrl = url;
		this.connection = connection;

		Registry registry = new Registry();
		registry.bind(Date.class, ISODateConverter.class);
		Strategy strategy = new RegistryStrategy(registry);

		serializer = new Persister(strategy);
		// entity type comes from the concrete subclass' generic superclass
		ParameterizedType type = (ParameterizedType) this.getClass().getGenericSuperclass();
		clazz = (Class<T>) type.getActualTypeArguments()[0];
	}

	@Override
	public List<T> fetchList(final String who, final String whose, final String userUuid, final Date lastSyncDate)
			throws Exception {
		// The last sync date is printed as ISO date-time with offset and no milliseconds; Joda's
		// DateTime treats a null date as the current instant.
		SOAPBody bodyOut =
				new SOAPBody(
						String.format(FETCH_LIST_REQUEST, who, whose, userUuid, ISODateTimeFormat.dateTimeNoMillis().print(
								new DateTime(lastSyncDate))));
		if (log.isDebugEnabled()) {
			log.debug("Fetch list body out: " + bodyOut.getBodyElement().getContent());
		}

		SOAPEnvelope soapEnvelope = new SOAPEnvelope(bodyOut);
		SOAPMessage soapMessage = new SOAPMessage();
		soapMessage.setSoapEnvelope(soapEnvelope);

		SOAPMessage soapResponse = this.connection.call(soapMessage, serviceUrl);

		SOAPEnvelope envelope = soapResponse.getSoapEnvelope();
		SOAPBody body = envelope.getBody();

		if (body.hasFault()) {
			SOAPFault fault = body.getFault();

			throw new Exception("SOAP fault: " + fault.getFaultCode() + " " + fault.getFaultString());
		}

		// The tag name is the lowercased simple class name, matched case-insensitively. For
		// example, Record gives "record", which also matches <Record> and </Record>.
		String name = clazz.getSimpleName().toLowerCase();

		Pattern pStart = Pattern.compile("<" + name + ">", Pattern.CASE_INSENSITIVE);
		Pattern pEnd = Pattern.compile("</" + name + ">", Pattern.CASE_INSENSITIVE);

		List<T> list = new ArrayList<T>();

		String text = body.getBodyElement().getContent();
		if (log.isDebugEnabled()) {
			log.debug("Fetch list body in: " + text);
		}

		Matcher mStart = pStart.matcher(text);
		Matcher mEnd = pEnd.matcher(text);
		// Start and end matches are paired in order, and the loop stops when either runs out. Two
		// <Record>...</Record> blocks give a list of two; a body with no such tags gives an empty
		// list.
		while (mStart.find() && mEnd.find()) {
			list.add(serializer.read(clazz, text.substring(mStart.start(), mEnd.end())));
		}
		return list;
	}

	@Override
	public int addList(final String who, final String whose, final List<T> entities) throws Exception {
		// The entities are written back to back into one string with no wrapper element; an empty
		// list sends a request with no entity elements.
		StringWriter out = new StringWriter();
		for (T entity : entities) {
			serializer.write(entity, out);
		}

		SOAPBody bodyOut = new SOAPBody(String.format(ADD_LIST_REQUEST, who, whose, out.toString()));
		SOAPEnvelope soapEnvelope = new SOAPEnvelope(bodyOut);
		SOAPMessage soapMessage = new SOAPMessage();
		soapMessage.setSoapEnvelope(soapEnvelope);

		SOAPMessage soapResponse = this.connection.call(soapMessage, serviceUrl);
		SOAPEnvelope envelope = soapResponse.getSoapEnvelope();
		SOAPBody body = envelope.getBody();
		if (body.hasFault()) {
			SOAPFault fault = body.getFault();

			throw new Exception("SOAP fault: " + fault.getFaultCode() + " " + fault.getFaultString());
		}

		// Dot does not match a newline, so only a single-line <return> value is captured.
		// "<return>3</return>" returns 3; a missing tag or text such as "abc" falls through to 0.
		Pattern p = Pattern.compile("<return>(.*)</return>");
		Matcher m = p.matcher(body.getBodyElement().getContent());

		if (m.find()) {
			try {
				return Integer.parseInt(m.group(1));
			} catch (NumberFormatException nfe) {
				// ignore
			}
		}

		return 0;
	}

}
