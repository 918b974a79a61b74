package kd.bos.olap.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import kd.bos.olap.schedule.DirectFile;
import kd.bos.olap.schedule.SMBBackupFile;

/**
 * The one ObjectMapper of the server, also used by Jersey. A concrete command body needs no
 * "type" property; the backup targets are known by their simple class names.
 */
public final class JsonHelper {
    public static final ObjectMapper mapper = JsonMapper.builder()
            .addModule(new KotlinModule.Builder().build())
            .enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .registerSubtypes(new NamedType(DirectFile.class, "DirectFile"), new NamedType(SMBBackupFile.class, "SMBBackupFile"))
            .build();

    private JsonHelper() {
    }
}
