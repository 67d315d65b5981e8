import com.fasterxml.jackson.databind.ObjectMapper;
import de.softquadrat.datasqill.json.JsonMapper;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DsModGateTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty("moduleClass");
        System.clearProperty("connectionFile");
        System.clearProperty("doAnonymize");
    }

    private static Map<?, ?> asMap(datasqillTransformationAnswer answer) throws Exception {
        return new ObjectMapper().readValue(JsonMapper.toPrettyJson(answer), Map.class);
    }

    @Test
    void withoutModuleClassAnswersError101() throws Exception {
        datasqillTransformationRequest request = new datasqillTransformationRequest();
        request.setRequestId(1L);
        request.setCommand("Run");

        Map<?, ?> answer = asMap(new DsModGate().execute(request));

        assertEquals(-101, answer.get("errorCode"));
        assertEquals("Called Module not specified. Use -DmoduleClass=<moduleClass> when calling DsModGate", answer.get("errorMessage"));
    }
}
