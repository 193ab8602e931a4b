/*
 * Holds constants for avatar image upload: a directory name and the upload endpoint URL.
 */
package com.elvotra;

public class C2G_Chat_ChatAvatarImageConfig {
	public static final String IMAGE_DIRECTORY_NAME = "Android File Upload";
	public static final String FILE_UPLOAD_URL = 
			"https://www.upload-host.example/cometchat/images/Upload_Image.php";   
}
