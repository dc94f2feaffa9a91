/*
 * One shared Variant instance, built once in the static initializer; the private constructor
 * blocks any other instance.
 */
package wfr.rules;

import unnamed.a;

public class InvalidVariant extends Variant {
	private static final InvalidVariant instance;
	public static InvalidVariant getInstance(){
		return instance;
	}
	static {
		instance=new InvalidVariant();		
	}
	private InvalidVariant() {
	}
	@Override
	public String toString() {
		return a.a("")+InvalidVariant.class.getSimpleName();
	}
}
