/*
 * Lightweight decorator that draws the active CE model's scene file and its project in bold. It
 * tracks the active model through the model provider and re-reads the model's file when the active
 * model changes or the model is saved. Each change fires one label event naming the old and new
 * scene and project so viewers redraw them. The bold font is derived once from the navigator
 * tree's font on the SWT thread and cached.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.cemodel.ICEModelListener;

import java.util.ArrayList;
import java.util.Objects;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class HighlightCurrentProjectDecorator implements ILightweightLabelDecorator, ICEActiveCEModelChangeListener, ICEModelListener {
	/**
	 * Always the project of currentScene, or null with it; update changes both together.
	 */
	private IProject currentProject;
	private IFile currentScene;
	private Font decoratedFont;
	private ListenerList<ILabelProviderListener> listeners = new ListenerList<ILabelProviderListener>();

	public HighlightCurrentProjectDecorator() {
		// Registration runs asynchronously on the SWT thread after the constructor returns, so
		// elements decorated before then get no highlight.
		ExecDomain.SWT.schedule(() -> {
			CEModelProvider cemp = CEModelProvider.getDefault();
			cemp.addActiveCEModelChangedListener(this);
			activeModelChanged(null, cemp.getCurrentModel());
		}, Exec.ASYNC);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		listeners.add(listener);
	}

	@Override
	public void dispose() {
		CEModelProvider cemp = CEModelProvider.getDefault();
		cemp.removeActiveCEModelChangedListener(this);
		CEModel currentModel = cemp.getCurrentModel();
		if (currentModel != null) {
			currentModel.removeModelListener(this);
		}
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void activeModelChanged(CEModel oldCEModel, CEModel newCEModel) {
		if (oldCEModel != null) {
			oldCEModel.removeModelListener(this);
		}
		if (newCEModel != null) {
			newCEModel.addModelListener(this);
		}

		// update runs on every switch, including to a null model.
		update(newCEModel);
	}

	private void update(CEModel ceModel) {
		IFile newCEScene = CEModelProvider.getDefault().getFile(ceModel);
		// An unchanged file fires nothing. Example: moving from a.cej in project P to b.cej in
		// project Q fires one event for a.cej, b.cej, P and Q; if both scenes are in P, P is
		// listed twice.
		if (!Objects.equals(currentScene, newCEScene)) {
			IProject newCEProject = getProject(newCEScene);
			ArrayList<Object> updatedResources = new ArrayList<Object>(4);
			addIfNotNull(updatedResources, currentScene);
			addIfNotNull(updatedResources, newCEScene);
			addIfNotNull(updatedResources, currentProject);
			addIfNotNull(updatedResources, newCEProject);
			currentScene = newCEScene;
			currentProject = newCEProject;
			LabelProviderChangedEvent event = new LabelProviderChangedEvent(this, updatedResources.toArray());
			listeners.forEach(listener -> listener.labelProviderChanged(event));
		}
	}

	private void addIfNotNull(ArrayList<Object> updatedResources, Object resource) {
		if (resource != null) {
			updatedResources.add(resource);
		}
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		// The element must not be null; null fields simply never match.
		if (element.equals(currentScene) || element.equals(currentProject)) {
			decoration.setFont(getHighlightFont());
		}
	}

	@Override
	public void preferencesChanged(CEModel model, Object data) {
	}

	@Override
	public void dataStoreChanged(CEModel model, Object data) {
	}

	@Override
	public void save(CEModel model) {
		// A save re-reads the model's file, moving the highlight when that file differs.
		update(model);
	}

	@Override
	public void modelRelocated(double aDx, double aDy, double aDz) {
	}

	private IProject getProject(IFile scene) {
		return scene == null ? null : scene.getProject();
	}

	private Font getHighlightFont() {
		// SYNC blocks the caller until the SWT thread has run the task; with no navigator open the
		// font stays null and the next call tries again.
		if (decoratedFont == null) {
			ExecDomain.SWT.schedule(new Runnable() {
				@Override
				public void run() {
					Navigator navigatorView = Navigator.findNavigator();
					if (navigatorView != null) {
						Font font = navigatorView.getCommonViewer().getTree().getFont();
						decoratedFont = SWTUtilities.deriveFont(font, SWT.BOLD);
					}
				}
			}, Exec.SYNC);
		}
		return decoratedFont;
	}
}
