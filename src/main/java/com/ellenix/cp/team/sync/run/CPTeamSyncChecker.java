package com.ellenix.cp.team.sync.run;

import com.ellenix.cp.team.sync.filecheck.FileChecker;
import com.ellenix.cp.team.sync.inout.Logger;
import com.ellenix.cp.team.sync.inout.ResultOut;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 입력받은 소스파일에 대해 rule check 결과파일(.c, .s)이 존재할 경우, <br>
 * 결과파일에서 룰 위반 정보를 수집한다.<br>
 * <br>
 * 수집된 위반 정보를 기준 중요도와 비교하여 결과를 리턴한다.
 * 
 */

public class CPTeamSyncChecker {
	
	/**
	 * These are compared in lower case against the text after the last dot.
	 */
	private static final String[] TARGET_EXTS = new String[]{"java", "jsp", "c", "pc"};
	private static final String CORE_TEMP_DIR = "temp";
	private static final String RULE_CHECK_DIR = "rulecheck";
	

	public static void main(String[] params) {
		
		// At least the priority and one path are required.
		if( params == null || params.length < 2 ){
			Logger.error("입력에러: 파라미터1은 체크 대상 중요도 (1~5), " +
					"파라미터2부터는 분석대상 파일 패스를 넣어주세요." +
					"\n sample) java -jar cp.rule.checker.jar 1 host01.example\\C:\\dev\\workspace\\CP_TEST\\src\\test.java " +
					" host01.example\\C:\\dev\\workspace\\CP_TEST\\src\\test2.java ", null);
			return;
		}
		
		/**
		 * 1. 결과 점수를 검출 한다.
		 * 2. 입력받은 파라미터와 비교하여 결과 값을 리턴한다.
		 */
		
		String priorityStr = params[0];
		
		// This accepts exactly one digit from 1 to 5.
		if( priorityStr == null || !priorityStr.matches("[1-5]")  ){
			Logger.error("입력에러: 파라미터1은 1에서 5사이의 숫자만 넣어주세요.", null);
			return;
		}
		
		/**
		 * 입력된 파라미터 값들을 수집한다. 
		 */
		List argList = new ArrayList();
		int argLength = params.length;
		for( int i=1 ; i < argLength; i++ ){
			String arg = params[i].trim();
			
			// One argument may hold several tab-separated paths, and each one is trimmed.
			if( arg.indexOf('\t') > -1 ){
				String[] tokens = arg.split("\t");
				int tokenCount = tokens.length;
				for( int tokenIndex = 0; tokenIndex < tokenCount; tokenIndex++ ){
					argList.add( tokens[tokenIndex].trim() );
				}
			}else{
				argList.add( arg.trim() );
			}

		}

		
		StringBuffer violationMessage = new StringBuffer();
		
		int argListSize = argList.size();
		for( int argIndex=0 ; argIndex < argListSize; argIndex++ ){
			
			// If a pair of backslashes occurs, everything before the first pair is dropped and the
			// pair itself is kept.
			String fileName  = argList.get(argIndex).toString();
			/**
			 * \\\\ 가 포함된 경우 해당 위치부터 문자열을 취한다.
			 */
			fileName = fileName.indexOf("\\\\") > -1 ? fileName.substring(fileName.indexOf("\\\\"), fileName.length() ) : fileName; 
			
			/**
			 * 확장자가 지원 확장자 일 경우만 체크
			 */
			if( !checkTargetExt(fileName) ){
				
				// Unsupported extensions are skipped silently and are not an error.
				continue;
				
			}else{
				
				/**
				 * 1. 실제 파일이 존재해야 한다. 
				 */
				if( fileName == null || !(new File(fileName)).isFile() ){
					// Any input error ends the whole run with status 2, even if earlier files
					// produced violations.
					Logger.error("입력에러: 파라미터2로 입력받은 파일을 찾을 수 없습니다. (input file="+fileName+")", null);
					return;
				}
				
				/**
				 * 입력받은 파일의 풀패스를 작업 워크스페이스를 찾기 위해 파싱한다.
				 * ex) -- OH WINDOWS 
				 * 		server-id\C:\dev\workspace\App
				 *      server-id\dev\mobile\6.x\J2EE_3.0_6.x\App
				 *      server-id\SVN\mobile\6.x\J2EE_3.0_6.x\App
				 *      server-id\GIT\mobile\6.x\J2EE_3.0_6.x\App
				 * ex) -- OH UNIX 
				 * 		server-id\/home/user/workspace/App
				 * 		server-id\/home/user/dev/mobile/6.x/J2EE_3.0_6.x/App
				 * 		server-id\/home/user/SVN/mobile/6.x/J2EE_3.0_6.x/App
				 * 		server-id\/home/user/GIT/mobile/6.x/J2EE_3.0_6.x/App
				 *
				 * ex) -- NEAR WINDOWS
				 *		server-id/C:/apache-ant-1.8.4/bin
				 * ex) -- NEAR UNIX
				 * 		server-id//dev/ant/ant-1.8.4/bin
				 * 
				 */
				fileName = fileName.indexOf('\\') > -1 ? fileName.replace('\\', '/') : fileName;
				String[] fileNames = fileName.split("/");
				
				// split never returns null. A length of 1 means the name has no separator.
				if( fileNames == null || fileNames.length == 1 ){
					Logger.error("입력에러: 파일명은 이클립스 워크스페이스상에 있는 파일 풀패스를 넣어주세요." +
							" (input file="+fileName+")", null);
					return;
				}
				
				String workspacePath = null; //파라미터로 넘어온 파일의 워크스페이스 경로
				String cpCorePath = null; //CodePrism Core Plugin Directory
				String projectName = null; //파일의 프로젝트명
				String filePath = null; //워크스페이스 안에서 기준이 되는 프로젝트 기준의 파일 경로(패키지 경로)
				
				/**
				 * fileNames[0] 에는 서버 정보가 들어있다.
				 */
				String path = "";
				boolean fillFilePath = false;
				
				int pathCount = fileNames.length;
				for( int i=0; i<pathCount ; i++ ){
					
					if( fillFilePath ){
						filePath = ( filePath == null ? fileNames[i] : filePath+"/"+fileNames[i] );
					}else{
						
						/**
						 * 패스를 증가시키면서 .metadata 를 찾아서 프로젝트명, 작업 워크스페이스 폴더 패스를 찾는다.
						 */
						
						path = path + "/" + fileNames[i];
						
						// The path grows one segment per step, e.g. "/a", then "/a/b", and each
						// step is probed for a .metadata directory.
						File metadata = new File( path + "/.metadata" );
						
						if( metadata.exists() && metadata.isDirectory() ){
							
							// This is set even without the plugin, so the checks below can report
							// a missing plugin separately from a missing workspace.
							workspacePath = path;
							
							File plugin = new File( metadata.getAbsolutePath()+"/.plugins/com.ellenix.cp.plugin.core/");
							
							/**
							 * 워크스페이스에 플러그인이 있어야 한다.
							 */
							if( plugin.exists() && plugin.isDirectory() ){
								
								workspacePath = path;
								cpCorePath = plugin.getAbsolutePath();
								
								/**
								 * 프로젝트명은 워크스페이스 바로 하위 패스에 있다.
								 */
								if( i+1 < pathCount ){
									// If the workspace is the last segment, projectName stays
									// null.
									projectName =  fileNames[i+1];
								}
								
								fillFilePath =  true;
								// Skips the project segment, so for
								// ".../workspace/App/src/test.java" projectName is "App" and
								// filePath is "src/test.java".
								i++;
							}

						}
						
						
					}
					
				}
				
				/**
				 * 플러그인이 있는 워크스페이스 지정해 주기 위해서 워크스페이스 경로를 찾아야 한다.
				 */
				if( workspacePath == null ){
					Logger.error("입력에러: 입력받은 파일로 워크스페이스를 찾을 수 없습니다. (input file="+fileName+")" +
							"\n코드프리즘이 깔려있는 이클립스 워크스페이스의 프로젝트 내의 소스파일만 처리 가능합니다.", null);
					return;
				}
				
				/**
				 * cpCorePath 가 없을경우 파라미터로 넘어온 파일 풀패스의 프로젝트 코드프리즘 폴더 경로를 찾지 못한 것임(플러그인을 못찾음)
				 */
				if( cpCorePath == null ){
					Logger.error("초기화에러: 입력받은 파일로 코드프리즘 작업디렉토리를 찾을 수 없습니다. (input file="+fileName+")" +
							"\n코드프리즘 플러그인이 깔려있지 않습니다.", null);
					return;
				}
				
				/**
				 * 프로젝트를 찾을 수 없을경우는 작업해야하는 소스파일 자체가 없다. 
				 */
				if( projectName == null ){
					Logger.error("초기화에러: 입력받은 파일로 프로젝트 이름을 찾을 수 없습니다. (input file="+fileName+")" +
							"\n프로젝트 내의 파일만 분석 가능합니다.", null);
					return;
					
				}
				
				File tempPackageDir = new File( cpCorePath+"/"+CORE_TEMP_DIR+"/"+projectName );
				
				/**
				 * 파일 분석 결과 파일이 반드시 존재해야 하며, 없을 경우 오류 처리 한다.
				 */
				if( !tempPackageDir.exists() ){
					Logger.error("초기화에러: 입력받은 소스파일의 프로젝트에 대한 분석 결과값이 없습니다. (input file="+fileName+")" +
							"\n소스 파일을 포함하고 있는 프로젝트의 코드프리즘 룰체크를 먼저 해야 합니다.", null);
					return;
				}
				
				// This cannot fail, because priorityStr already matched [1-5].
				int priority = Integer.parseInt(priorityStr);
				File file = new File(fileName);
				
				File dir = new File( cpCorePath+"/"+CORE_TEMP_DIR+"/"+projectName+"/"+RULE_CHECK_DIR );
				String realFileName = filePath;
				
				/**
				 * 프로젝트 기준 파일 경로를 '.' 으로 구분된 임시 파일명으로 변환한다.
				 */
				if( realFileName.indexOf('\\') > -1 )realFileName = realFileName.replace('\\', '/');
				// "src/test.java" becomes "src.test.java", and FileChecker appends ".c" or ".s" to
				// it.
				realFileName = ( realFileName.indexOf('/') > -1 ? realFileName.replace('/', '.') : realFileName );
				
				// Messages from all files are concatenated into one report.
				String errorMessage = run(priority, file, dir, projectName, realFileName, filePath );
				if( errorMessage != null && errorMessage.length() > 0 ){
					violationMessage.append( errorMessage );
				}

			}

		}
		
		
		/**
		 * 체크 위반 정보가 없을 경우에만 결과가 정상이다.
		 */
		if( violationMessage.length() > 0 ){
			// ResultOut exits with status 1 itself.
			ResultOut.print( violationMessage.toString() );
			System.exit(1);
		}
		
		// Exit status 0 is also reached when every argument was skipped for its extension.
		System.exit(0);

	}

	/**
	 * CodePrism 플러그인의 temp 디렉토리 수행 결과에서 룰 위반 정보를 추출한다.
	 * 
	 * @return 룰 위반 메시지, 위반이 없으면 null
	 */
	private static String run(int priority, File file, File dir, String projectName, String tempName, String projectRealFileName) {

		/**
		 * 1. 결과 점수를 검출 한다.
		 * 2. 입력받은 파라미터와 비교하여 결과 값을 리턴한다.
		 */
		FileChecker fc  = new FileChecker(priority);
		return fc.fileCheck( file, dir,  projectName, tempName, projectRealFileName );
	}

	/**
	 * 지원 확장자인지 체크하여 boolean 값으로 리턴한다.
	 * 
	 * @param fileName
	 * @return boolean
	 */
	private static boolean checkTargetExt(String fileName) {
		// Only the text after the last dot counts, so "/a.b/file" yields "b/file", which matches
		// nothing.
		String ext = fileName.indexOf('.') > -1 ? fileName.substring(fileName.lastIndexOf('.') +1 , fileName.length()) : null;
		
		if( ext != null ){
			ext = ext.toLowerCase();
			
			int extCount = TARGET_EXTS.length;
			for( int i=0; i < extCount; i++ ){
				if( TARGET_EXTS[i].equals(ext) ){
					return true;
				}
			}
			
		}
		return false;
	}

}
