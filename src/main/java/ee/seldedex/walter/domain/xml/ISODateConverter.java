/*
 * Converts java.util.Date fields to and from ISO-8601 text for Simple XML, as used on the start
 * and end times of TreatmentPlan.
 */
package ee.seldedex.walter.domain.xml;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class ISODateConverter implements Converter<Date> {

    @Override
    public Date read(final InputNode node) throws Exception {
        // dateTimeParser accepts several ISO-8601 shapes, so text written by write, which has no
        // milliseconds, parses back.
        DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(node.getValue());
        return dateTime.toDate();
    }

    @Override
    public void write(final OutputNode node, final Date date) throws Exception {

        // A null date leaves the node without a value instead of failing.
        if (date != null) {
            // new DateTime(date) uses the JVM default time zone, so the printed offset depends on
            // where the code runs.
            node.setValue(ISODateTimeFormat.dateTimeNoMillis().print(new DateTime(date)));
        }
    }
}
