/*
 * Reads a text file into one string. It returns an empty string when the path is null or empty,
 * when the path is not an existing regular file, or when reading fails.
 */
package com.iqiyi.iig.shai.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtil {

    public static String readFile(String path){
        if(!TextUtils.isEmpty(path)) {

            File file = new File(path);
            if (file == null || !file.exists() || !file.isFile()) {
                return "";
            }

            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try{
                reader = new BufferedReader(new FileReader(file));
                String tmpString = null;
                while((tmpString = reader.readLine())!=null){
                    // readLine strips line terminators, and nothing is appended in their place, so
                    // lines are joined directly: "a\nb" becomes "ab".
                    sb.append(tmpString);
                }
                reader.close();
                return sb.toString();
            }catch (Exception e){
                return "";
            }finally {
                try{
                    if(reader!=null){
                        reader.close();
                    }
                }catch (Exception e){

                }
            }
        }
        return "";
    }
}
