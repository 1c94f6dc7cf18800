/*
 * Evaluates the "object" property used by Eclipse expressions: the constructor loads named Test
 * objects from the "objectTest" extension point, and test accepts an IStructuredSelection or
 * Collection together with one argument listing test names separated by '|'. Each distinct name
 * list is resolved once and cached as an array. The result is true when any collection-level test
 * accepts the whole collection or any object-level test accepts at least one element, and false
 * whenever no current model exists.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Tests selections or collections against the object tests registered at the "objectTest" extension point.
 * 
 */
@SuppressWarnings("restriction")
public class CEObjectPropertyTester extends PropertyTester {
	
	/**
	 * Decides whether a test is given the whole collection or each element in turn.
	 */
	public enum TestTarget {Object, Collection}
	
	public static interface Test extends Predicate<Object> {
		
		public TestTarget getTarget();
		
	}
	
	public static class InstanceTest implements Test {

		private final Class<?> clazz;
		
		public InstanceTest(Class<?> clazz) {
			this.clazz = clazz;
		}
		
		@Override
		public boolean test(Object t) {
			return clazz.isInstance(t);
		}
		
		@Override
		public TestTarget getTarget() {
			return TestTarget.Object;
		}
		
	}
	
	public static class LayerObjectTest extends InstanceTest {
		
		public LayerObjectTest() {
			super(ICELayerObject.class);
		}
	}
	
	public static class SourceInstanceTest extends InstanceTest {
		
		public SourceInstanceTest(Class<?> clazz) {
			super(clazz);
		}
		
		/**
		 * also test the source of a derivable
		 */
		@Override
		public boolean test(Object t) {
			// Besides the object itself, a Derivable also passes when its derivable source is an
			// instance; for example SourceLayerObjectTest accepts a Derivable whose source is an
			// ICELayerObject.
			return super.test(t) || ((t instanceof Derivable) && super.test(((Derivable) t).getDerivableSource()));
		}
	}

	public static class SourceLayerObjectTest extends SourceInstanceTest {

		public SourceLayerObjectTest() {
			super(ICELayerObject.class);
		}
	}

	
	public static class EmptyCollectionTest implements Test {

		@Override
		public boolean test(Object t) {
			// True only for an empty Collection; any non-collection argument yields false.
			return ((t instanceof Collection) && ((Collection<?>) t).isEmpty());
		}
		
		@Override
		public TestTarget getTarget() {
			return TestTarget.Collection;
		}
		
	}
	
	/**
	 * Maps one registered test name to its test; a duplicate name replaces the earlier test.
	 */
	private Map<String, Test> type2Test = new HashMap<String, Test>();
	/**
	 * Caches resolved test arrays keyed by the full argument string, so "a|b" and "b|a" are cached
	 * separately.
	 */
	private Map<String, Test[]> types2Test = new HashMap<String, Test[]>();
	
	public CEObjectPropertyTester() {
		for (IConfigurationElement ce : Platform.getExtensionRegistry().getConfigurationElementsFor(Activator.ID, "objectTest")) {
			try {
				// A test that fails to load is logged and skipped, so a later request naming it
				// throws as unknown.
				addTest(ce.getAttribute("name"), (Test) ce.createExecutableExtension("test"));
			} catch (InvalidRegistryObjectException | CoreException e) {
				Activator.getDefault().log.warning("Failed to register object test", e);
			}
		}
		 
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// Any other property name, or any argument count other than one, evaluates to false.
		if ((args.length == 1) && property.equals("object")) {
			if (receiver instanceof IStructuredSelection) {
				return test(args[0].toString(), ((IStructuredSelection) receiver).toList());
			} else if (receiver instanceof Collection) {
				return test(args[0].toString(), (Collection<?>) receiver); 
			}
		}
		return false;
	}
	
	public boolean test(String typesAsString, Collection<?> c) {
		
		if (!CEModelProvider.getDefault().hasCurrentModel()) {
			return false;
		}
		
		Test tests[] = types2Test.get(typesAsString);
		
		// find and cache tests
		if (tests == null) {
			List<Test> tests2 = new ArrayList<Test>();
			for (String type : TextUtilities.split(typesAsString, '|')) {
				Test test = type2Test.get(type);
				if (test == null) {
					// An unknown name throws instead of returning false, and nothing is cached for
					// that string, so the exception recurs on every call.
					throw new IllegalArgumentException("unknown type: " + type);
				}
				tests2.add(test);
			}
			tests = tests2.toArray(new Test[tests2.size()]);
			types2Test.put(typesAsString, tests);
		}
		
		// execute tests
		for (Test test : tests) {
			
			// test on Collection level
			if ((test.getTarget() == TestTarget.Collection) && test.test(c)) {
				// Tests are tried in the listed order and the first success returns; with an empty
				// collection, object-level tests can never succeed.
				return true;
			}
			
			// test instance level
			if (test.getTarget() == TestTarget.Object) {
				// test if at least one object passes the test
				for (Iterator<?> it = c.iterator(); it.hasNext();) {
					Object o = it.next();
					if (test.test(o)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	private void addTest(String type, Test test) {
		type2Test.put(type, test);
	}
	
}
