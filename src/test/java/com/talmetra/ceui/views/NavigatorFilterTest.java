/*
 * Builds a tree viewer over a fixed list of slash-separated paths with a SearchFilter attached,
 * then checks which paths stay visible after the navigator's local search. The content provider
 * treats a path's parent as the text before its last slash, and the label is the last segment. The
 * search helper installs a matcher, refreshes, expands and collects every remaining item, so each
 * assertion compares full sets of paths. The last test calls the bin and library filters directly
 * on proxy resources.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The local scope's search (LocalNavigatorInputProvider matcher in the SearchFilter) and the bin / library filters. */
class NavigatorFilterTest {
	/**
	 * Every path's parent also appears in the list, and the parent of a top-level path is "",
	 * which is also the viewer's input.
	 */
	private static final List<String> FILES = List.of("proj", "proj/scenes", "proj/scenes/Street.cej", "proj/scenes/Park.cej",
			"proj/rules", "proj/rules/building.cga");

	private Shell shell;
	private TreeViewer viewer;
	/**
	 * JUnit creates a new instance for each test method by default, so every test starts with a
	 * fresh filter and provider.
	 */
	private final SearchFilter filter = new SearchFilter();
	private final LocalNavigatorInputProvider provider = new LocalNavigatorInputProvider();

	@BeforeEach
	void setUp() {
		// Each test gets a new shell, and tearDown disposes it together with the viewer's tree.
		shell = new Shell(Display.getDefault());
		viewer = new TreeViewer(shell);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				// The input is ignored; the roots are the paths whose parent is "", which here is
				// only "proj".
				return getChildren("");
			}

			public Object[] getChildren(Object parent) {
				// A linear scan of the list: for example, getChildren("proj") gives "proj/scenes"
				// and "proj/rules".
				return FILES.stream().filter(f -> parentOf(f).equals(parent)).toArray();
			}

			public Object getParent(Object element) {
				String parent = parentOf((String) element);
				// Top-level paths report no parent, so the viewer treats them as roots.
				return parent.isEmpty() ? null : parent;
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				// "proj/scenes/Street.cej" shows as "Street.cej"; "proj" has no slash, lastIndexOf
				// gives -1 and substring(0) keeps the whole text.
				return ((String) element).substring(((String) element).lastIndexOf('/') + 1);
			}
		});
		viewer.addFilter(filter);
		viewer.setInput("");
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	private static String parentOf(String file) {
		// "proj/rules" gives "proj" and "proj" gives "".
		return file.contains("/") ? file.substring(0, file.lastIndexOf('/')) : "";
	}

	/** Searches as the navigator does and gives the elements left in the fully expanded tree. */
	private Set<String> search(String text, Object type) {
		// A null matcher, which an empty text with no type produces, leaves every element visible.
		filter.setMatcher(provider.createMatcher(text, type));
		viewer.refresh();
		// Items under collapsed nodes are not created, so without expandAll the walk below would
		// miss the nested matches.
		viewer.expandAll();
		Set<String> shown = new TreeSet<>();
		// A breadth-first walk over the created items, where each item's data is its path string.
		List<TreeItem> items = new ArrayList<>(List.of(viewer.getTree().getItems()));
		while (!items.isEmpty()) {
			TreeItem item = items.remove(0);
			shown.add((String) item.getData());
			items.addAll(List.of(item.getItems()));
		}
		return shown;
	}

	@Test
	void searchKeepsMatchingFilesWithTheirFoldersAndDropsOthers() {
		// The search ignores case, so "STREET" keeps Street.cej and its two ancestors and drops
		// Park.cej and the whole rules branch.
		assertEquals(Set.of("proj", "proj/scenes", "proj/scenes/Street.cej"), search("STREET", null));
		// The filter records which folders it kept only because a child matched.
		assertTrue(filter.getParentsWithMatchingChildren().contains("proj/scenes"));
		// a matching folder shows what lies below it
		assertEquals(Set.of("proj", "proj/rules", "proj/rules/building.cga"), search("rules", null));
		// "Rules" search type: extensions only
		Object rules = provider.getSearchTypes().get(2).right;
		// With the rules type, even an empty text yields a matcher that keeps only the rule file
		// and its folders.
		assertEquals(Set.of("proj", "proj/rules", "proj/rules/building.cga"), search("", rules));
		// "park" matches nothing of the rules type, so no ancestor is kept either and the tree is
		// empty.
		assertEquals(Set.of(), search("park", rules));
	}

	@Test
	void emptySearchShowsEverything() {
		// Leaves a matcher on the filter, so the empty search below must replace it.
		search("street", null);
		assertNull(provider.createMatcher("", null));
		// All six paths come back.
		assertEquals(Set.copyOf(FILES), search("", null));
	}

	@Test
	void binFolderAndLibraryProjectAreHidden() {
		IProject lib = resource(IProject.class, "ce.lib", null);
		IProject proj = resource(IProject.class, "proj", null);
		// The proxies answer only getName and getParent, so these filters decide here from name
		// and parent alone.
		assertFalse(new CELibraryFilter().select(null, null, lib));
		assertTrue(new CELibraryFilter().select(null, null, proj));
		// A folder named "bin" directly under a project is hidden, while other folders stay
		// visible.
		assertFalse(new CEBinFilter().select(null, proj, resource(IFolder.class, "bin", proj)));
		assertTrue(new CEBinFilter().select(null, proj, resource(IFolder.class, "rules", proj)));
		// only directly under a project
		IFolder rules = resource(IFolder.class, "rules", proj);
		assertTrue(new CEBinFilter().select(null, rules, resource(IFolder.class, "bin", rules)));
	}

	private static <T> T resource(Class<T> type, String name, Object parent) {
		// The proxy answers getName and getParent with the values given, compares by identity and
		// returns null for every other method.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> switch (m.getName()) {
		case "getName" -> name;
		case "getParent" -> parent;
		case "equals" -> p == a[0];
		case "hashCode" -> System.identityHashCode(p);
		default -> null;
		}));
	}
}
