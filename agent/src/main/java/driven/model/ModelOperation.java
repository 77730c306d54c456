/*
 * A named pipe element that describes a logical operation by its type, implementing class name,
 * creation trace and synthetic flag, plus a unique id generated per instance. The no-argument
 * constructor defaults the type and operation from the runtime class and captures a debug trace,
 * which the name-only and name-and-type constructors reuse. The longer constructors take the type
 * and operation as given. toString prints the type and the name, and equality compares type,
 * operation and trace on top of the superclass check.
 */
package driven.model;

import cascading.flow.FlowElement;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.Visibility;
import cascading.pipe.Pipe;
import cascading.util.TraceUtil;
import cascading.util.Traceable;

import driven.common.util.IDUtil;

import java.util.Objects;

/**
 * Logical operation within a pipeline
 * 
 */
public class ModelOperation extends Pipe implements FlowElement, Traceable {
	
	/**
	 * Generated per instance and left out of equals and hashCode, so two operations can be equal
	 * while their ids differ.
	 */
	private final String id;
	String type;
	String operation;
	String trace;
	/**
	 * Null means the flag was never set; only setSynthetic changes it.
	 */
	Boolean isSynthetic;

	protected ModelOperation() {
		this.id = IDUtil.createUniqueID();
		this.type = getClass().getSimpleName();
		this.operation = getClass().getName();
		this.trace = TraceUtil.captureDebugTrace(this);
		this.isSynthetic = null;
	}

	public ModelOperation(String name) {
		this();
		// Set directly because this() already took the constructor call, so super(name) can't also
		// run.
		this.name = name;
	}

	public ModelOperation(String name, String type) {
		this();
		this.name = name;
		this.type = type;
	}

	public ModelOperation(String name, String type, String operation) {
		super(name);
		this.id = IDUtil.createUniqueID();
		this.type = type;
		this.operation = operation;
		// The trace records where this object was built.
		this.trace = TraceUtil.captureDebugTrace(this);
		this.isSynthetic = null;
	}

	public ModelOperation(String name, String type, String operation, String trace) {
		super(name);
		this.id = IDUtil.createUniqueID();
		this.type = type; 
		this.operation = operation;
		// The trace is supplied by the caller, and nothing is captured.
		this.trace = trace;
		this.isSynthetic = null;
	}

	public String getId() {
		return id;
	}

	protected void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Property(name = "operationType", visibility = Visibility.PUBLIC)
	@PropertyDescription("The name of the operation being performed")
	public String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	@Property(name = "operationClass", visibility = Visibility.PUBLIC, optional = false)
	@PropertyDescription("The class name of operation being performed")
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public String getTrace() {
		return trace;
	}

	protected void setTrace(String trace) {
		this.trace = trace;
	}

	@Property(name = "synthetic", visibility = Visibility.PUBLIC)
	@PropertyDescription("A logical operation")
	public Boolean isSynthetic() {
		return isSynthetic;
	}

	protected void setSynthetic(Boolean synthetic) {
		this.isSynthetic = synthetic;
	}

	@Override
	public String toString() {
		return print();
	}

	public String print() {
		StringBuffer buffer = new StringBuffer();
		printInternal( buffer );
		return buffer.toString();
	}

	protected void printInternal(StringBuffer buffer)	{
		String simpleName = getType();
		// Type "Each" and name "parse" print as Each('parse').
		buffer.append( simpleName ).append( "('" ).append( getName() ).append( "')" );
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null || getClass() != object.getClass())
			return false;
		if (!super.equals(object))
			return false;
		ModelOperation that = (ModelOperation) object;
		// id and isSynthetic are not compared.
		return Objects.equals(type, that.type) && Objects.equals(operation, that.operation) && Objects.equals(trace, that.trace);
	}
	
	@Override
	public int hashCode() {
		// Hashes only fields that equals also compares, so equal operations get equal hashes.
		return Objects.hash(type, operation, trace);
	}
	
}
