/*
 * Builds a DataEncoder that writes objects as JSON through JsonValueObjectEncoderContext, which
 * receives two per-class lookup maps, one of object encoders and one of value encoders. The
 * constructor registers value encoders for String, Boolean and Date; more are added through
 * registerEncoder or a Configurator. Types with no registered encoder go to the fallback, which by
 * default throws EncodingException naming the class. Dates are written as UTC ISO-8601 strings
 * with milliseconds.
 */
package json;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import encoders.DataEncoder;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;
import config.Configurator;
import config.EncoderConfig;

public final class JsonDataEncoderBuilder implements EncoderConfig {

  /**
   * Fails with the object's class name, e.g. "Couldn't find encoder for type com.example.Foo".
   */
  private static final ObjectEncoder unsupportedEncoder =
      (o, context) -> {
        throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
      };
  
  private static final ValueEncoder stringEncoder =
      (o, context) -> ((ValueEncoderContext) context).add((String) o);
  
  private static final ValueEncoder booleanEncoder =
      (o, context) -> ((ValueEncoderContext) context).add((Boolean) o);

  private static final DateEncoder dateEncoder = new DateEncoder();

  private final Map objectEncoders = new HashMap();
  private final Map valueEncoders = new HashMap();

  private ObjectEncoder fallbackEncoder = unsupportedEncoder;
  private boolean ignoreNullValues = false;

  public JsonDataEncoderBuilder() {
    registerEncoder(String.class, stringEncoder);
    registerEncoder(Boolean.class, booleanEncoder);
    registerEncoder(java.util.Date.class, dateEncoder);
  }

  public DataEncoder build() {
    // The returned encoder reads the builder's maps, fallback and null flag at each encode call,
    // so changes made to the builder after build() still take effect.
    return new DataEncoder() {
      @Override
      public void encode(Object o, Writer writer) throws IOException {
        JsonValueObjectEncoderContext objectEncoderContext =
            new JsonValueObjectEncoderContext(
                writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        objectEncoderContext.add(o, false);
        objectEncoderContext.close();
      }
      
      @Override
      public String encode(Object o) {
        StringWriter stringWriter = new StringWriter();
        try {
          encode(o, stringWriter);
        } catch (IOException e) {
          // should not happen
        }

        return stringWriter.toString();
      } 
    };
  }

  public JsonDataEncoderBuilder configureWith(Configurator configurator) {
    configurator.configure(this);
    return this;
  }

  public JsonDataEncoderBuilder ignoreNullValues(boolean value) {
    this.ignoreNullValues = value;
    return this;
  }

  @Override
  public JsonDataEncoderBuilder registerEncoder(
      Class clazz, ObjectEncoder objectEncoder) {
    // Registering a class in one map removes it from the other, so each class has at most one
    // encoder and the latest registration wins.
    objectEncoders.put(clazz, objectEncoder);
    valueEncoders.remove(clazz);
    return this;
  }

  public JsonDataEncoderBuilder registerEncoder(
      Class clazz, ValueEncoder valueEncoder) {
    valueEncoders.put(clazz, valueEncoder);
    objectEncoders.remove(clazz);
    return this;
  }

  private static final class DateEncoder implements ValueEncoder {
    private static final DateFormat dateFormat;

    static {
      // Formats in UTC with a literal Z; e.g. the epoch instant becomes
      // "1970-01-01T00:00:00.000Z".
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Object o, Object context) throws IOException {
      encodeDate((Date) o, (ValueEncoderContext) context);
    }

    public void encodeDate(Date date, ValueEncoderContext valueEncoderContext) throws IOException {
      valueEncoderContext.add(dateFormat.format(date));
    }
  }
}
