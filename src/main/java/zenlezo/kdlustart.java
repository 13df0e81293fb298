/*
 * Applies pending updates for an application installed beside this launcher, then starts that
 * application. main finds the base directory, either from the jar this class runs from or from the
 * working directory, and passes it to updatesFiles. updatesFiles scans the update subdirectory
 * once. It copies jar and Office template files into their target directories, keeping a backup
 * for rollback, and runs SQL files against the H2 database in the base directory. WriteLogU
 * appends each outcome to a log file, and afterwards ukd.exe is launched and the launcher exits.
 */
package zenlezo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;

public class kdlustart {

	public static String sLOGFileName="kdupdates"; //имя log-файла
	public static String sCatalogUpdate="u"; //каталог с обновленими
	public static String sCatalogLbr="kdl_lib"; //каталог библиотек jar
	/**
	 * Directory under the base path that receives .docx and .xlsx update files.
	 */
	public static String sCatalogTemplates="Templates";
	public static String sNameBD="KDLg"; //имя базы H2

	public static void main(String[] args) {

		File f=null;
	
        // URL-form location, used only to test whether the code runs from a jar; the URI-decoded
        // path below is what becomes the base directory.
        String sPath = kdlustart.class
                .getProtectionDomain()
                .getCodeSource()
                .getLocation()
                .getFile();
        
        String sPathApp="";
        try {
        	
        	f = new File (kdlustart.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        	sPathApp=f.getPath();
        	
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
		}
        
        // Packaged case: strip the jar name and the trailing separator, so C:\app\kdlu.jar becomes
        // C:\app. Otherwise the working directory is rewritten by replacing kdlu with
        // kandlist\makedistr.
        if(".jar".equalsIgnoreCase(sPath.substring(sPath.length()-4, sPath.length()))&&("".equals(sPathApp)==false)){
        	
        	sPath=sPathApp.replace("kdlu.jar", "");
    		
        	if(sPath.endsWith(File.separator)){
        		sPath=sPath.substring(0,sPath.length()-File.separator.length());
        	}
        	
    	}else{
    		sPath=System.getProperty("user.dir");
    		
    		sPath=sPath.replace("kdlu", "kandlist\\makedistr");
    	}
                
        updatesFiles(sPath);
	    
        try {
			// Starts ukd.exe from the base directory without waiting for it; exit runs only if the
			// start succeeded, otherwise main just returns after printing the trace.
			new ProcessBuilder(sPath+File.separator+"ukd.exe").start();
	        System.exit(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void updatesFiles(String sPath) {
		
		WriteLogU(sPath, "", sLOGFileName, "","Проверка наличия обновлений. Каталог с обновлением:", sPath+File.separator+sCatalogUpdate);
		
		File folder = new File(sPath+File.separator+sCatalogUpdate);
	    // listFiles gives null when the update directory is missing or unreadable, which leaves
	    // the count at zero so the no-updates entry is logged.
	    File[] listOfFiles = folder.listFiles();
	    
	    String extension = "";
	    
	    int countUpdateFiles=0;
	    
	    if (listOfFiles !=null){
		    for (File file : listOfFiles) {
		        if (file.isFile()) {
		        	
		        	// Every regular file counts, including ones with unhandled extensions such as
		        	// .txt, which are left in the update directory untouched.
		        	countUpdateFiles+=1;
		        	
		        	extension="";
		        	
		        	int i = file.getName().lastIndexOf('.');

		        	  // Requiring i > 0 means a name whose only dot is its first character, such
		        	  // as .sql, gets no extension and is skipped.
		        	  if (i > 0) {
		        	      extension = file.getName().substring(i+1);
		        	  } 
		        	  
		        	File FileExist=null;
	        		File destDir=null;
	        		File FileExistOld=null;
	        		
	        		String sCatalogToLog="";
		        		
		        	boolean bRoot=false;
		        	boolean doCopy=false;
		        	boolean bRunScript=false;	  
		        	  
		        	if("jar".equalsIgnoreCase(extension)){
		        		// The name without its four-character .jar suffix decides placement:
		        		// kdl.jar goes to the base directory, and any other jar goes to kdl_lib.
		        		if("kdl".equalsIgnoreCase(file.getName().substring(0, file.getName().length()-4))){
		        			
		        			FileExist=new File(sPath+File.separator+file.getName());
		        			
		        			destDir=new File(sPath);
		        			
		        			FileExistOld=new File(sPath+File.separator+file.getName());
		        			
		        			bRoot=true;		        			
		        			doCopy=true;		        			
		        		}else{
		        			
		        			FileExist=new File(sPath+File.separator+sCatalogLbr+File.separator+file.getName());
		        			
		        			destDir=new File(sPath+File.separator+sCatalogLbr);
		        			
		        			FileExistOld=new File(sPath+File.separator+sCatalogLbr+File.separator+file.getName());
		        			
		        			sCatalogToLog=sCatalogLbr;
		        			
		        			doCopy=true;		        			
		        		}			
		        	}else if("docx".equalsIgnoreCase(extension)||"xlsx".equalsIgnoreCase(extension)){
		        		
		        		FileExist=new File(sPath+File.separator+sCatalogTemplates+File.separator+file.getName());
	        			
	        			destDir=new File(sPath+File.separator+sCatalogTemplates);
	        			
	        			FileExistOld=new File(sPath+File.separator+sCatalogTemplates+File.separator+file.getName());
	        			
	        			sCatalogToLog=sCatalogTemplates;
	        			
		        		doCopy=true;		        		
		        	}else if("sql".equalsIgnoreCase(extension)){
		        		
		        		FileExist=new File(sPath+File.separator+sNameBD+".h2.db");
		        		
	        			// For scripts, FileExistOld is the script itself in the update directory;
	        			// it is deleted only after the script runs successfully.
	        			FileExistOld=new File(sPath+File.separator+sCatalogUpdate+File.separator+file.getName());
	        			
	        			System.out.println("скрипт найден: "+FileExistOld.getAbsolutePath());
	        			System.out.println("путь БД: "+FileExist.getAbsolutePath());
	        			
	        			// Only the KDLg.h2.db file is checked; without it the script is logged and
	        			// left in place to be retried on a later run.
	        			if(FileExist.isFile()&&FileExist.exists()){
	        				bRunScript=true;
	        			}else{
	        				WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных","Не найден файл базы данных",sPath+File.separator+file.getName());
	        			}
	        			
		        	}
	        		       	  
		        	if(doCopy){
		        		
		        		System.out.println("file update: "+sPath+File.separator+sCatalogUpdate+File.separator+file.getName());
		        		
		        		// The current target is renamed to a .old backup so the copy writes a
		        		// fresh file and a failed copy can be rolled back.
		        		File FileBackup=new File(FileExist.getPath()+".old");
		        		
		        		if (FileExist.isFile()&&FileExist.exists()){
		    				FileExist.renameTo(FileBackup);
		    			}
		        		
		        		try {

		        			File srcFile =new File(sPath+File.separator+sCatalogUpdate+File.separator+file.getName());
		                    
		                    // copyFileToDirectory keeps the source name, so the new file lands at
		                    // the FileExist path.
		                    FileUtils.copyFileToDirectory( srcFile, destDir );	       
		                    FileBackup.delete();
		        			
		        			// For copies, FileExistOld is the target path; the update source is
		        			// removed only once the new target exists, so it is not applied again
		        			// on the next run.
		        			if (FileExistOld.isFile()&&FileExistOld.exists()){
		    					file.delete();
		    				}

		        			if(bRoot){		        				
		        				WriteLogU(sPath, "", sLOGFileName, "Обновление файла","файл обновлен",sPath+File.separator+file.getName());			        				
		        			}else{			        				
		        				WriteLogU(sPath, "", sLOGFileName, "Обновление файла","файл обновлен",sPath+File.separator+sCatalogToLog+File.separator+file.getName());			        								
		        			}
		        					    		
		        		} catch (Exception e) {
		        			// Rollback: discard whatever the copy left at the target and restore
		        			// the backup; the source stays in the update directory.
		        			if (FileBackup.exists()){
		        				FileExist.delete();
		        				FileBackup.renameTo(FileExist);
		        			}
		        			e.printStackTrace();
		        			
		        			WriteLogU(sPath, "", sLOGFileName, "Обновление файла","!ошибка!",file.getName());			        								
		        			WriteLogU(sPath, "", sLOGFileName, "Обновление файла","!ошибка!",e.toString());			        								
		        		}
		        		
		        	}else if(bRunScript){
		        		
		        		System.out.println("run script: "+FileExistOld.getAbsolutePath());
		        		
		        		try {
		        			
		        			// The URL omits the .h2.db suffix checked above. With
		        			// continue-on-error false, H2 stops at the first failing statement and
		        			// throws SQLException, so the script file is kept.
		        			RunScript.execute("jdbc:h2:"+sPath+File.separator+sNameBD, "sa", "", FileExistOld.getAbsolutePath(), 
		        					Charset.defaultCharset(), false);
			                
		        			WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных","Скрипт выполнен успешно",FileExistOld.getAbsolutePath());
		        			
		        			if (FileExistOld.isFile()&&FileExistOld.exists()){
		    					FileExistOld.delete();
		    				}
		        			
		        			System.out.println("скрипт выполнен");
			                
			            } catch (SQLException e) {
			                e.printStackTrace();
			                
			                WriteLogU(sPath, "", sLOGFileName, "Обновление базы данных","Ошибка при выполнении скрипта: "+e.getMessage(),FileExistOld.getAbsolutePath());
			            }
		        		   
		        	}
		        	
		        }
		        
		    }
	    }
	    
	    if(countUpdateFiles==0){			    	
	    	WriteLogU(sPath, "", sLOGFileName, "Проверка наличия обновлений: обновления отутсвуют","","");			        								
	    }
	    
	}
	
	/**
	 * Appends one entry to sFileName.log under sPath/sLOGCatalog: a dashed line, a dd.MM.yyyy
	 * HH:mm:ss timestamp, sIDlog if non-empty, then sPrim and sTextException joined by a space if
	 * together non-empty. Every caller passes an empty sLOGCatalog, so the directory checked is
	 * the base directory.
	 */
	private static void WriteLogU(String sPath, String sLOGCatalog, String sFileName, String sIDlog, String sPrim, String sTextException){		
		
		Boolean bContinue =true;
		
		//каталог
		File fCatalog = new File(sPath+File.separator+sLOGCatalog);
		
		// A missing directory is created once; if it still does not exist, a dialog is shown and
		// nothing is written.
		if(!fCatalog.exists()){
		  fCatalog.mkdir();		    
		  fCatalog = new File(sPath+File.separator+sLOGCatalog);	
		  if(!fCatalog.exists()){
			  
			  if(!fCatalog.canWrite()){
				  JOptionPane.showMessageDialog(null, "Отсутствуют права на запись в каталог "+sPath+File.separator+sLOGCatalog+". Добавьте соответствующие права.", "Внимание", JOptionPane.INFORMATION_MESSAGE);    
			  }else{
				  JOptionPane.showMessageDialog(null, "Каталог "+sPath+File.separator+sLOGCatalog+" не создан.", "Ошибка", JOptionPane.INFORMATION_MESSAGE);    
			  }
			  
			bContinue=false;
		  }
		}  
		
        if(bContinue){    	

            SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            BufferedWriter bw = null;
            try {
                // The true flag opens the file in append mode so earlier entries survive.
                bw = new BufferedWriter(new FileWriter(sPath+File.separator+sLOGCatalog+File.separator+sFileName+".log", true));
                bw.write("--------------");
                bw.newLine();
                bw.write(formatDate.format(new Date()));
                bw.newLine();
                if(!(("".equals(sIDlog))||(sIDlog==null))){
                    bw.write(sIDlog);
                    bw.newLine();
                }
                if(!(("".equals(sPrim+sTextException))||((sPrim+sTextException)==null))){
                    bw.write(sPrim+" "+sTextException);
                    bw.newLine();
                }          
                bw.flush();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Close errors are ignored because the entry has already been flushed.
                if (bw != null) try {
                    bw.close();
                } catch (IOException ioe2) {
                
                }
                }

       }        
    }

}
