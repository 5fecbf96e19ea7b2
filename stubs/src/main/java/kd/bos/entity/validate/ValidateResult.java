// Stand-in for the host platform (kd.bos): what a validator reports.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();
    private final Map<String, String> feedbackCusOpData = new HashMap<>();

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    public Map<String, String> getFeedbackCusOpData() {
        return feedbackCusOpData;
    }
}
