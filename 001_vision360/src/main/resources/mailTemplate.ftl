<html>
<body>
<h3>Logs applicatifs Vision360</h3>
<table>
    <tr><td>Date</td><td>${dateTime}</td></tr>
    <tr><td>Version</td><td>${version}</td></tr>
    <tr><td>Connecté au serveur central</td><td>${isServerConnected?string("oui", "non")}</td></tr>
    <tr><td>Version de Java</td><td>${javaVersion}</td></tr>
    <tr><td>Système</td><td>${osName} ${osVersion}</td></tr>
    <tr><td>Processeurs disponibles</td><td>${availableProcessors}</td></tr>
    <tr><td>Mémoire libre (Go)</td><td>${freeMemory}</td></tr>
    <tr><td>Mémoire totale (Go)</td><td>${totalMemory}</td></tr>
    <tr><td>Mémoire maximale (Go)</td><td>${maxMemory}</td></tr>
    <tr><td>Racine du système de fichiers</td><td>${fileSystemRoot!""}</td></tr>
    <tr><td>Espace total (Go)</td><td>${totalSpace}</td></tr>
    <tr><td>Espace libre (Go)</td><td>${freeSpace}</td></tr>
    <tr><td>Espace utilisable (Go)</td><td>${usableSpace}</td></tr>
</table>
<p>Le fichier de logs est joint à ce message.</p>
</body>
</html>
