/*
 * Imports selected example projects into the workspace. performFinish opens a progress view and
 * schedules a user job that runs download over the nodes picked on the single page. For each node
 * with a zip, download copies it to a temp file, retrying through a direct link on an HTTP 403. It
 * opens the file with the workbench's internal zip structure provider, reached by reflection,
 * walks it for .project entries and imports each one as a project. One shared OverwriteQuery asks
 * the user about existing files. The first cancel or error ends the whole download with a CANCEL
 * or ERROR status, and later nodes are skipped.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.JobUtilities;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.IOverwriteQuery;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;
import org.eclipse.ui.wizards.datatransfer.ImportOperation;

public class CEDownloadWizard extends Wizard implements IImportWizard {
	static final Log log = Activator.getDefault().log;
	private CEDownloadWizardPage page;

	public CEDownloadWizard() {
		super();
		this.page = new CEDownloadWizardPage();
		this.setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(this.page);
	}

	@Override
	public boolean performFinish() {
		final java.util.List<CEDownloadWizardPage.ProjectDownloadNode> nodes =
				this.page.getSelectedNodes();

		try {
			// Uses the first workbench window; if the view cannot be opened, the trace is only
			// printed and the download still runs.
			PlatformUI
					.getWorkbench()
					.getWorkbenchWindows()[0]
							.getActivePage()
							.showView(
									"org.corebounce.views.ProgressView");
		} catch (PartInitException e) {
			e.printStackTrace();
		}

		// The nodes are read before scheduling, so the job does not need the page after finish
		// returns true and the wizard closes.
		JobUtilities.scheduleUser(JobUtilities.Priority.LONG, false, null,
				new Job(I18N.DOWNLOADING_TUTORIALS_AND_EXAMPLES_.value()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return download(monitor, nodes);
			}
		});

		return true;
	}

	/**
	 * SneakyThrows lets checked exceptions from calls outside the per-node try, such as
	 * deleteTempFiles, leave without a throws clause.
	 */
	@SneakyThrows
	public static IStatus download(IProgressMonitor monitor, java.util.List<CEDownloadWizardPage.ProjectDownloadNode> nodes) {
		try {
			// One query serves all nodes, so a "yes to all" or "no to all" answer holds for the
			// rest of the download.
			OverwriteQuery overwriteQuery = new OverwriteQuery();

			// One unit per node; worked(1) runs after each node that finishes, including nodes
			// without a zip.
			monitor.beginTask("", nodes.size());
			// Called with the same prefix and suffix that createTempFile uses below.
			IOUtilities.deleteTempFiles("ceExamples", ".zip");
			for (CEDownloadWizardPage.ProjectDownloadNode node : nodes) {
				monitor.subTask(node.getLabel());
				try {
					if (node.hasZip()) {
						File temp = File.createTempFile("ceExamples", ".zip");
						temp.deleteOnExit();

						try (InputStream is = node.zip.openStream(); ) {
							IOUtilitiesWorkspace.copy(is, temp, SubMonitor.convert(monitor, I18N.DOWNLOADING.value(), node.getSize()));
						} catch (IOException ioe) {
							// Only an IOException whose message starts with this 403 text falls
							// back. Any other error, or a 403 with no direct link under
							// node.zipKey, is rethrown and fails the node.
							if (!ioe.getMessage().startsWith("Server returned HTTP response code: 403")) {
								throw ioe;
							}

							String zipDirectLink = CEDownloadWizardPage.getPropertiesProperties(new NullProgressMonitor())
									.getProperty(node.zipKey);
							if (zipDirectLink == null) {
								throw ioe;
							}

							try (InputStream is = new URL(zipDirectLink).openStream(); ) {
								IOUtilitiesWorkspace.copy(is, temp, SubMonitor.convert(monitor, I18N.DOWNLOADING.value(), node.getSize()));
							}
						}

						monitor.subTask(I18N.INSTALLING_n_getLabel_.value(node.getLabel()));

						Collection<ProjectRecord> files = new ArrayList<ProjectRecord>();
						IImportStructureProvider structureProvider = newZipStructureProvider(temp);

						try {
							// Recursive calls ignore their own false result, so the extra
							// isCanceled check catches a cancel that happened inside the walk, not
							// only at its start.
							if (!collectProjectFilesFromProvider(structureProvider,
									files,
									getRoot(structureProvider),
									0,
									monitor) || monitor.isCanceled()) {
								// A cancel during the scan ends the download with a CANCEL status.
								throw new OperationCanceledException();
							}

							IProgressMonitor projectsMonitor = SubMonitor.convert(monitor, I18N.CREATING_PROJECTS_.value(), files.size());

							// A cancel between projects stops after the current import; the
							// finally block still closes the archive.
							for (ProjectRecord record : files) {
								createExistingProject(record, projectsMonitor, overwriteQuery);
								if (projectsMonitor.isCanceled()) {
									throw new OperationCanceledException();
								}

								projectsMonitor.worked(1);
							}
						} finally {
							closeArchive(structureProvider);
						}
					}
				} catch (OperationCanceledException e) {
					// Projects already created for this or earlier nodes stay in the workspace.
					return new Status(Status.CANCEL, Activator.ID, e.getMessage());
				} catch (Exception e) {
					log.severe("An error occured while downloading " + node.getLabel(), e);
					return new Status(Status.ERROR, Activator.ID, e.getMessage());
				}
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}

		return new Status(Status.OK, Activator.ID, "Done.");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {

	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);

		getContainer().getShell().setSize(900, 700);
	}

	/**
	 * Walks depth-first. Each folder is recursed into before its own label is checked, and each
	 * entry labelled .project adds a record with its parent folder and depth, the root being level
	 * 0. For "Demo/.project", the record has parent Demo and level 1.
	 */
	static boolean collectProjectFilesFromProvider(IImportStructureProvider provider, Collection<ProjectRecord> files,
			Object readableRoot, int level, IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return false;
		}

		monitor.subTask(I18N.CHECKING_structureProvider_getLabel_entry.value(provider.getLabel(readableRoot)));
		List<?> children = provider.getChildren(readableRoot);
		// A null child list is treated as empty.
		if (children == null) {
			children = new ArrayList<>(1);
		}

		Iterator<?> childrenEnum = children.iterator();
		while (childrenEnum.hasNext()) {
			Object child = childrenEnum.next();

			if (provider.isFolder(child)) {
				collectProjectFilesFromProvider(provider, files, child, level + 1, monitor);
			}

			if (provider.getLabel(child).equals(".project")) {
				files.add(new ProjectRecord(provider, child, readableRoot, level));
			}
		}

		return true;
	}

	/**
	 * Returns false without importing when the record has no projectArchiveFile. Otherwise every
	 * child of the record's parent folder is imported into the project's path.
	 */
	static boolean createExistingProject(ProjectRecord record, IProgressMonitor monitor, IOverwriteQuery overwriteQuery)
			throws InvocationTargetException, InterruptedException {
		String projectName = record.getProjectName();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		if (record.description != null) {
			// set the project name in the description
			record.description.setName(projectName);
		}

		if (record.projectArchiveFile != null) {
			List<?> fileSystemObjects = record.structureProvider.getChildren(record.parent);
			// The strip level is state on the shared provider, so it is set again before each
			// record's import.
			setStrip(record.structureProvider, record.level);
			ImportOperation operation = new ImportOperation(
					project.getFullPath(), getRoot(record.structureProvider), record.structureProvider,
					overwriteQuery, fileSystemObjects);

			operation.setContext(WorkbenchUtilities.getActiveShell());
			operation.run(monitor);

			return true;
		}

		return false;
	}

	// ZipLeveledStructureProvider is internal to Eclipse, so it is reached through reflection

	static Class<?> ZipLeveledStructureProvider() throws ClassNotFoundException {
		// Each reflective helper looks the class up on every call. Any failure is logged, and the
		// helper returns null or nothing.
		return Class.forName("org.eclipse.ui.internal.wizards.datatransfer.ZipLeveledStructureProvider");
	}

	static Object getRoot(IImportStructureProvider ilsp) {
		try {
			return ZipLeveledStructureProvider().getMethod("getRoot").invoke(ilsp);
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}

		return null;
	}

	private static void setStrip(IImportStructureProvider ilsp, int level) {
		try {
			ZipLeveledStructureProvider().getMethod("setStrip", Integer.TYPE).invoke(ilsp, level);
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
	}

	private static void closeArchive(IImportStructureProvider ilsp) {
		try {
			ZipLeveledStructureProvider().getMethod("closeArchive").invoke(ilsp);
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
	}

	@SuppressWarnings("resource")
	static IImportStructureProvider newZipStructureProvider(File temp) {
		try {
			// The ZipFile opened here goes to the provider; download closes it through
			// closeArchive in its finally block.
			return (IImportStructureProvider) ZipLeveledStructureProvider().getConstructor(ZipFile.class)
					.newInstance(new ZipFile(temp));
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}

		return null;
	}

	static class OverwriteQuery implements IOverwriteQuery {
		/**
		 * Holds "ALL" or "NOALL" once chosen, so later queries return it without showing a dialog.
		 */
		private String overwriteAnswer = null;

		OverwriteQuery() {
		}

		@Override
		public String queryOverwrite(final String pathString) {
			if (overwriteAnswer != null) {
				return overwriteAnswer;
			}

			// Stays CANCEL if the UI runnable fails before it sets an answer.
			final String[] result = new String[] { "CANCEL" };

			ExecDomain.SWT.schedule(new GuardedRunnable() {
				@Override
				protected void runGuarded() throws Throwable {
					final Path path = new Path(pathString);

					final Shell activeShell = WorkbenchUtilities.getActiveShell(true);

					final String msg;
					// A path without an extension, or with fewer than two segments, gets the plain
					// "already exists" question.
					if (path.getFileExtension() == null || path.segmentCount() < 2) {
						msg = I18N.pathString_ALREADY_EXISTS_WOULD_YOU_LIKE_TO_OVERWRITE_IT.value(pathString);
					} else {
						// Modify the question for file paths with at least two segments
						msg = I18N.OVERWRITE_path_lastSegment_IN_FOLDER_path_removeLastSegments_1_toOSString.value(
								path.lastSegment(), path.removeLastSegments(1).toOSString());
					}

					final MessageDialog dialog = new MessageDialog(
							activeShell,
							I18N.QUESTION.value(),
							null,
							msg,
							MessageDialog.QUESTION,
							new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
							IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL,
							IDialogConstants.CANCEL_LABEL },
							0);

					final String[] answers = { "YES", "ALL", "NO", "NOALL", "CANCEL" };

					// Opened in a further synchronous run, so the return code is set when the next
					// line reads it.
					ExecDomain.SWT.schedule(new GuardedRunnable() {
						@Override
						public void runGuarded() {
							dialog.open();
						}
					} , Exec.SYNC);

					// The return code is the button index, mapped through answers in the same
					// order as the labels; "Yes To All" is index 1 and gives "ALL". A negative
					// code, as when the dialog is closed, gives "CANCEL".
					result[0] = dialog.getReturnCode() < 0 ? "CANCEL" : answers[dialog.getReturnCode()];
				}
			}, Exec.SYNC);

			// Reference comparison matches here because result only holds string literals, which
			// the language interns.
			if (result[0] == "ALL" || result[0] == "NOALL") {
				overwriteAnswer = result[0];
			}

			return result[0];
		}
	}
}
