<?php
// Stand-in for the upload server's sync/upload.php: stores the file part "upfile" under its own name
// in the folder that the PIB part names, below stubs/uploads/, and answers with the stored path.
$file = $_FILES['upfile'] ?? null;
if (!$file || $file['error'] !== UPLOAD_ERR_OK) {
    http_response_code(400);
    exit("No file uploaded\n");
}
$dir = 'uploads/' . ($_POST['PIB'] ?? '');
$path = $dir . '/' . basename($file['name']);
@mkdir(dirname(__DIR__) . "/$dir", 0777, true);
if (!move_uploaded_file($file['tmp_name'], dirname(__DIR__) . "/$path")) {
    http_response_code(500);
    exit("Not stored\n");
}
echo "Stored $path\n";
