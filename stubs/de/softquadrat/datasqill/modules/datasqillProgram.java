package de.softquadrat.datasqill.modules;

/**
 * Stand-in for the host framework's module interface: a module executes a request and answers.
 */
public interface datasqillProgram {

    datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;
}
