/*
 * Collects rule violations for one source file from the result files tempName.c and tempName.s in
 * the given directory. fileCheck first requires the .c file to exist and to be no older than the
 * source file; otherwise it returns a request to rerun the analysis. loadRuleCheckFileByLine then
 * appends the lines of both files to one list. ruleCheckByLine turns each line that passes the
 * threshold into a message, and the result is one combined message, or null.
 */
package com.ellenix.cp.team.sync.filecheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

public class FileChecker {
	
	private static final String EXT_CP = "c";
	private static final String EXT_SP = "s";
	/**
	 * Threshold: a rule is reported when its priority number is at most this value, e.g. threshold
	 * 3 reports priorities 1, 2 and 3 but not 4.
	 */
	private int priority;
	
	public FileChecker(int priority) {
		super();
		this.priority = priority;
	}

	public String fileCheck(File file, File dir, String projectName, String tempName, String projectRealFileName) {

		File cpFile = new File(dir.getAbsolutePath()+"/"+tempName+"."+EXT_CP);
		File sqlFile = new File(dir.getAbsolutePath()+"/"+tempName+"."+EXT_SP);
		
		if( !cpFile.exists() ){
			return projectName + " 프로젝트의 "+projectRealFileName+" 파일에 대한 CodePrism 룰 분석 결과가 없습니다.\n" +
					"해당 파일에 대해 CodePrism 룰 분석을 수행해 주시기 바랍니다.";
		}else if( file.lastModified() > cpFile.lastModified() ){
			// A source file saved after the .c result was written makes that result stale.
			return projectName + " 프로젝트의 "+projectRealFileName+" 파일이 CodePrsim 룰 분석 이후에 갱신되었습니다.\n" +
			"해당 파일에 대해 CodePrism 룰 분석을 다시 수행해 주시기 바랍니다.";
		}
		
		List lineList = new ArrayList();

		String errorMessage = loadRuleCheckFileByLine( cpFile, lineList );
		if( errorMessage != null ) return projectName + " 프로젝트의 "+projectRealFileName+" 파일에 대한 CodePrism 룰 분석 결과 파일을 읽는 중에 에러가 발생 했습니다.\n"+errorMessage;
		
		// A missing .s file is not an error, because loadRuleCheckFileByLine returns null without
		// adding lines.
		errorMessage = loadRuleCheckFileByLine( sqlFile, lineList );
		if( errorMessage != null ) return projectName + " 프로젝트의 "+projectRealFileName+" 파일에 대한 CodePrism 룰 분석 결과 파일을 읽는 중에 에러가 발생 했습니다.\n"+errorMessage;
		
		
		StringBuffer ruleCheckMessage = new StringBuffer();
		int lineCount = lineList.size();
		for( int i=0; i<  lineCount ; i++ ){
			
			String line = lineList.get(i).toString();
			// Each line needs at least six comma-separated fields with the first five integers;
			// otherwise parseInt or the array index throws out of this method.
			String[] fields = line.split(",");
			
			int beginLine = Integer.parseInt( fields[0]);
			int beginColumn = Integer.parseInt( fields[1]);
			int endLine = Integer.parseInt( fields[2]);
			int endColumn = Integer.parseInt( fields[3]);
			int rulePriority = Integer.parseInt( fields[4]);
			String ruleName = fields[5];
			String msg = ruleCheckByLine(beginLine, beginColumn, endLine, endColumn, rulePriority, ruleName);
			
			if( msg != null ){
				ruleCheckMessage.append(" " + msg + "\n");
			}
			
		}

		if( ruleCheckMessage.length() > 0 ){
			return projectName + " 프로젝트의 "+projectRealFileName+" 파일에 대해 아래와 같은 룰 위반 결과가 검출되었습니다.\n" +
					ruleCheckMessage.toString();
		}

		// null means no rule at or under the threshold was found.
		return null;
	}

	private String ruleCheckByLine(int beginLine, int beginColumn, int endLine,
			int endColumn, int priority, String ruleName) {
		
		if( this.priority >= priority ){
			return beginLine + " 라인에서 \""+ruleName+"\" 룰이 검출되었습니다.";
		}

		return null;
	}

	private String loadRuleCheckFileByLine(File checkFile, List lineList) {
		
		if( !checkFile.exists() ) return null;
		
		InputStreamReader reader = null;
		
		try {
			
			reader = new InputStreamReader( new FileInputStream( checkFile ) , "utf-8");
			
			StringBuffer sb = new StringBuffer(1024); 
			int size=0; 
			char[] buffer = new char[1024]; 

			while((size = reader.read(buffer))>0) 
			sb.append(buffer,0,size); 
			
			reader.close();
			// Cleared so the finally block does not close the reader a second time.
			reader = null;
			
			StringBuffer buff = new StringBuffer();

			int length = sb.length();
			
			for( int i=0; i< length ; i++ ){
				
				char at = sb.charAt(i);
				
				if( at == '\n' ){
					lineList.add(buff);
					buff = new StringBuffer();
				}else{
					buff.append(at);
				}
				
			}
			
			// Keeps a last line that has no trailing newline, while a final '\n' adds no empty
			// entry.
			if( buff.length() > 0  ) lineList.add(buff);
			
			
		} catch (IOException e) {
			return "룰 체크 결과 파일 분석중 에러가 발생 했습니다.\n"+e.getMessage();
		}finally{
			if( reader != null ) try { reader.close();  } catch (IOException e){}	
		}

		return null;
	}

	

}
