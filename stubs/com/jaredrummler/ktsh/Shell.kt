// Stand-in for the ktsh library's Shell, which Maven Central does not serve: only the members that
// MainActivity calls. Each command really runs through the named shell.
package com.jaredrummler.ktsh

class Shell(private val shell: String) {

    fun run(command: String): Result {
        val process = ProcessBuilder(shell, "-c", command)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        return Result(output, process.waitFor())
    }

    class Result(private val output: String, val exitCode: Int) {
        val isSuccess: Boolean get() = exitCode == 0
        fun stdout(): String = output
    }
}
