/*
 * Implements an annotation processor that, for each element carrying the supported annotation,
 * writes a Badge source file under the generated-source output directory, compiles it with an
 * external javac, and deletes the source so only Badge.class stays there. Before that, each
 * element gets warnings showing the round flag and every processor option. An existing Badge.class
 * makes process return true at once, which also skips any remaining elements in that round. Any
 * exception is reported as a compile error on the element.
 */
package be.brironix.peeratcode.mapping;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

public class TreasureProcessor extends AbstractProcessor {
	@Override
	public synchronized void init(ProcessingEnvironment processingEnv) {

		super.init(processingEnv);

	}

    @Override
    public boolean process(
      Set<? extends TypeElement> annotations, 
      RoundEnvironment roundEnv) {
    	// One messager serves every message, all attached to the element being handled so they
    	// point at its source position.
    	Messager messager = processingEnv.getMessager();
    	for (TypeElement annotation : annotations) {
            Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(annotation);
            for(Element e : elements) {
            	// processingOver() is false in ordinary rounds and true only in the last, so the
            	// bracketed flag tells which round printed the message.
            	messager.printMessage(Diagnostic.Kind.WARNING, "[" + roundEnv.processingOver() + "] I tried", e);
            	Map<String, String> options = processingEnv.getOptions();
            	for(Map.Entry<String, String> opt : options.entrySet()) {
            		messager.printMessage(Diagnostic.Kind.WARNING, opt.getKey() + " -> " + opt.getValue(), e);
            	}
            	
            	// Declared outside the try so the error message can name the path; it prints null
            	// if the failure came before it was set.
            	File file = null;
            	try {
            		// A file name at the root of the generated-source output directory (javac refuses
            		// an empty one); its parent is that directory.
            		FileObject resource = processingEnv.getFiler().getResource(StandardLocation.SOURCE_OUTPUT, "", "Badge.java");
                	String generated = new File(resource.toUri()).getParent();
                	// Javac run without -d writes the class beside its source, so this is where
                	// the compile below leaves Badge.class.
                	File classFile = new File(generated + '/' + "be/brironix/peeratcode/model/Badge.class");
                	// Checked first so Badge is written and compiled at most once per output
                	// directory.
                	if(classFile.exists()) {
                    	messager.printMessage(Diagnostic.Kind.WARNING, "[" + roundEnv.processingOver() + "] I was created it", e);
                		return true;
                	}
                	
                	file = new File(generated + '/' + "be/brironix/peeratcode/model/Badge.java");
                	if(!file.exists()) {
                		File parent = file.getParentFile();
                		// mkdirs creates every missing directory of the model package path in one
                		// call.
                		if(!parent.exists()) parent.mkdirs();
                		file.createNewFile();
                	}
                	
                	// FileWriter truncates any earlier content, so a source left by a failed javac
                	// run is fully rewritten.
                	FileWriter out = new FileWriter(file);
                	out.append("package be.brironix.peeratcode.model;\n\n");
                	out.append("import be.brironix.peeratcode.mapping.TreasureInABottle;\n\n");
                	out.append("public class Badge extends TreasureInABottle{\n");
                	out.append("public Badge(){}\n");
                	// The generated getBadge returns the inherited static context whatever player
                	// is passed, so every call sees that one shared value.
                	out.append("public static int getBadge(int player){ return context; }\n");
                	out.append("}\n");
                	out.flush();
                	out.close();
                	
                	// An empty envp array starts javac with no environment variables, and the
                	// relative source path resolves against the generated-source directory. The
                	// class path is where the processor's own classes are, for TreasureInABottle.
                	String classPath = new File(TreasureInABottle.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
                	Process p = Runtime.getRuntime().exec(new String[] {"javac", "-cp", classPath, "be/brironix/peeratcode/model/Badge.java"}, new String[0], new File(generated));
                	// Waits so the source still exists while javac reads it. A failed javac
                	// keeps the source and fails this compile below.
                	if(p.waitFor() != 0) throw new IOException("javac exited with " + p.exitValue());
                	
                	// Reached only after javac exits 0, leaving just Badge.class for the existence
                	// check above to find next time.
                	file.delete();
                	messager.printMessage(Diagnostic.Kind.WARNING, "[" + roundEnv.processingOver() + "] We created it !", e);
            	}catch(Exception ex) {
            		ex.printStackTrace();
            		// The ERROR kind makes the surrounding compilation fail, while the loop still
            		// goes on to the next element.
            		messager.printMessage(Diagnostic.Kind.ERROR, "[" + roundEnv.processingOver() + "] We not created it ! (" + file + ") " + ex.getMessage(), e);
            	}
            	
            	
            }
        }
        // Returning true claims the annotations, so no later processor is asked to handle them.
        return true;
    }

	@Override
	public Set<String> getSupportedAnnotationTypes() {
		// Only this one annotation name is claimed, so the annotations set passed to process never
		// holds any other.
		return new HashSet<>(Arrays.asList(Treasure.class.getCanonicalName()));
	}
	
    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declares support up to Java 8; compiling at a newer source level makes javac print a
        // warning about it.
        return SourceVersion.RELEASE_8;
    }
}
