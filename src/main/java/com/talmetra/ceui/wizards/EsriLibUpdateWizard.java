/*
 * A one-page wizard whose finish action downloads and installs the packages chosen on its page
 * into a workspace project named ESRI.lib. The work runs as a forked, cancelable operation. Access
 * to the project folder is switched on with InstallCheck.changeAccess, each package is downloaded
 * and then installed, and then access is switched off and the project is refreshed and opened.
 * Progress is split 5/90/5 between preparing, packages and finishing, and any failed step leads to
 * a warning dialog.
 */
package com.talmetra.ceui.wizards;

import com.esri.rulelib.EsriLibUpdatePackage;
import com.esri.rulelib.InstallCheck;
import com.esri.rulelib.InstallCheck.ContentPackage;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.lang.cga.CEProjectNature;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.ErrorDialog;
import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

public final class EsriLibUpdateWizard extends Wizard
{
	private EsriLibUpdateWizardPage page;

	public EsriLibUpdateWizard() 
	{
		super();
		// Lets getContainer().run show the progress of the update started by performFinish.
		setNeedsProgressMonitor(true);
		page = new EsriLibUpdateWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() 
	{
		final List<ContentPackage> pkgs = page.getSelectedPackages();
		
		try {
			getContainer()
					.run(true, true, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException 
						{
							boolean result = true;
							SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
							
							// Prepare the Esri.lib project, which requires a few things
							SubMonitor esriLibMonitor = SubMonitor.convert(subMonitor.newChild(5), 1);
							
							monitor.setTaskName(I18N.PREPARING_UPDATE.value());
							IProject esriLib	= CEProjectNature.createProject(new NullProgressMonitor(), WorkspaceResources.getWorkspaceRoot().getLocation(), "ESRI.lib");
							File esriLibFolder	= WorkspaceResources.toFile(esriLib);
							
							// and enable it
							InstallCheck.changeAccess(esriLibFolder, true);
							
							esriLibMonitor.worked(1);
							
							// Update all packages
							SubMonitor packagesMonitor = SubMonitor.convert(subMonitor.newChild(90), pkgs.size());
							for (int i=0;i<pkgs.size();i++)
							{
								// Example: a package named "webstyle-foo" is shown as
								// "Webstyles/foo", and the second of five packages gets a task
								// name ending in "(2/5)".
								final ContentPackage cp	= pkgs.get(i);
								SubMonitor pkgMonitor	= SubMonitor.convert(packagesMonitor.newChild(1), 100);
								
								// format the title of the package
								String title =  cp.getName().replace("webstyle", "Webstyles").replace('-', '/');

								// start downloading
								monitor.setTaskName(I18N.UPDATING_pkg_name.value(title) + " (" + (i+1) + "/" + pkgs.size() + ")");
								
								boolean downloadSuccess = EsriLibUpdatePackage.downloadPackage(cp, pkgMonitor.newChild(30));
								// A failed download keeps result false and skips the install, but
								// the loop goes on with the next package.
								result &= downloadSuccess;

								// and install it
								if (downloadSuccess)
								{
									result &= EsriLibUpdatePackage.installPackage(cp, pkgMonitor.newChild(70));
								}
								
								monitor.subTask("");
								
								// Cancellation is checked only after a package is done. The
								// finishing step below still runs, so access is switched off again
								// and the project is refreshed.
								if (pkgMonitor.isCanceled())
									break;
							}
							
							// Finish the update
							SubMonitor finalizeMonitor = SubMonitor.convert(subMonitor.newChild(5), 1);
							
							monitor.setTaskName(I18N.FINISHING_UPDATE.value());

							// and refresh the library
							try
							{
								// and disable it
								InstallCheck.changeAccess(esriLibFolder, false);
								
								WorkspaceResources.refresh(esriLib, Exec.ASYNC);
								esriLib.open(null);
							}							
							catch (Exception e)
							{
								Activator.getDefault().log.severe("Failed to refresh Esri.lib", e);
								result = false;
							}
							
							finalizeMonitor.worked(1);
							monitor.done();
							
							if (result == false)
								ErrorDialog.showWarningDialog(I18N.A_PROBLEM_OCCURED_WHILE_UPDATING.value());
						}
					});
		} 
		catch (InvocationTargetException e) 
		{
			// Errors thrown in the worker arrive wrapped, so the cause is logged. Returning false
			// keeps the wizard open.
			Activator.getDefault().log.severe("Update failed: ", e.getTargetException());
			return false;
		} 
		catch (InterruptedException e) 
		{
			return false;
		}
		return true;
	}
}
