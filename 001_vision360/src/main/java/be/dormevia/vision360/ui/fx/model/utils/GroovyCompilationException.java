/*
 * Unchecked exception for failed Groovy compilations, with a factory that flattens a
 * multiple-errors exception into one message. Each collected error is rendered as text and the
 * texts are joined with newlines, while the original exception is kept as the cause.
 */
package be.dormevia.vision360.ui.fx.model.utils;

import java.io.PrintWriter;

import org.apache.groovy.io.StringBuilderWriter;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SimpleMessage;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;

public class GroovyCompilationException extends RuntimeException {

	public GroovyCompilationException(String s) {
		super(s);
	}

	public GroovyCompilationException(String s, Throwable cause) {
		super(s, cause);
	}

	public static GroovyCompilationException reformulate(MultipleCompilationErrorsException mutliCompilEx) {
		try (StringBuilderWriter data = new StringBuilderWriter();
				PrintWriter writer = new PrintWriter(data)) {
			mutliCompilEx.getErrorCollector().getErrors().stream().forEach(errMsg -> {
				// The newline is written only once some text has been written, so there is no
				// leading separator; a first message that prints nothing also gets none.
				if (data.getBuilder().length() > 0) {
					writer.print("\n");
				}
				writeMessage(writer, errMsg);
			});
			// The text is read from the builder before the try block closes the writers.
			return new GroovyCompilationException(data.toString(), mutliCompilEx);
		}
	}

	/**
	 * Exception and syntax-error messages use their cause's message, and simple messages use their
	 * own text. Any other message type writes itself with a null janitor.
	 */
	private static void writeMessage(PrintWriter writer, Message errMsg) {
		if (errMsg instanceof ExceptionMessage) {
			writer.write(((ExceptionMessage) errMsg).getCause().getMessage());
		} else if (errMsg instanceof SyntaxErrorMessage) {
			writer.write(((SyntaxErrorMessage) errMsg).getCause().getMessage());
		} else if (errMsg instanceof SimpleMessage) {
			writer.write(((SimpleMessage) errMsg).getMessage());
		} else {
			errMsg.write(writer, null);
		}
	}
}
