package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.json.JsonMapper;

import java.io.File;

/**
 * Stand-in for the host framework's start of a module: reads the request as JSON from the file
 * that args[0] names, executes the module and prints its answer as JSON on standard output.
 */
public class datasqillProgramStart {

    public static void init(String[] args, datasqillProgram program) {
        try {
            datasqillTransformationRequest request = JsonMapper.fromJson(new File(args[0]), datasqillTransformationRequest.class);
            System.out.println(JsonMapper.toPrettyJson(program.execute(request)));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
